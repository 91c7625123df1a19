/*
 * Joins a Dispatcher, a ReportChannel and a Recordable so that events from the source drive
 * transmission. When the source is Listenable, the controller listens to it and keeps it in each
 * role it implements: Controller for start and pause, Watchable for activity, Suspendable for
 * buffer suspension. Start and stop events call the dispatcher only while the buffer is suspended.
 * The controller passes itself as the Lifecycle, so the dispatcher's complete call resumes the
 * buffer.
 */
package com.pelvitec.report;

import com.pelvitec.sync.listeners.Controller;
import com.pelvitec.sync.listeners.Listenable;
import com.pelvitec.sync.listeners.Listener;
import com.pelvitec.sync.listeners.Suspendable;
import com.pelvitec.sync.listeners.Watchable;
import com.pelvitec.report.protocol.ReportChannel;

import java.util.HashSet;
import java.util.Set;

public final class ReportController implements Lifecycle, Listener
{
    /**
     * Listenables already attached; checking it keeps addListener from being called twice on one
     * object.
     */
    private Set listeners = new HashSet();

    private Dispatcher dispatcher;
    private ReportChannel channel;
    private Recordable source;
    private Controller output;
    private Watchable writer;
    private Suspendable buffer;

    public ReportController( Dispatcher dispatcher, ReportChannel channel, Recordable source )
    {
        this.dispatcher = dispatcher;
        this.channel = channel;
        setSource( source );
    }

    /**
     * Attaching happens before the field is set; a previously set source stays attached and keeps
     * its roles unless the new one implements and so replaces them.
     */
    public void setSource( Recordable source )
    {
        // listen buffer
        if ( source instanceof Listenable )
            attach( (Listenable) source );

        // cached
        this.source = source;
    }

    public void attach( Listenable listenable )
    {
        if ( listenable != null && !listeners.contains( listenable ) )
        {
            if ( listenable instanceof Controller )
            {
                this.output = (Controller) listenable;
            }

            if ( listenable instanceof Watchable )
            {
                this.writer = (Watchable) listenable;
            }

            if ( listenable instanceof Suspendable )
            {
                this.buffer = (Suspendable) listenable;
            }

            listenable.addListener( this );
            listeners.add( listenable );
        }
    }

    @Override
    public synchronized void onStarted( Listenable listenable )
    {
        // Dispatch needs both a suspended buffer and an active writer; if either is missing or
        // false, the event is ignored.
        if ( buffer != null && buffer.isSuspended() && writer != null && writer.isActive() )
        {
            dispatcher.process( channel, source, this );
        }
    }

    @Override
    public synchronized void onStopped( Listenable listenable )
    {
        if ( buffer != null )
        {
            if ( buffer.isSuspended() )
                dispatcher.process( channel, source, this );
            else
                buffer.resume();
        }
    }

    @Override
    public void start()
    {
        if ( output != null )
        {
            // Pausing is left to stop().
            output.start();
        }
    }

    @Override
    public void complete()
    {
        if ( buffer != null && buffer.isSuspended() )
            buffer.resume();
    }

    @Override
    public void stop()
    {
        if ( output != null )
            output.pause();
    }
}
