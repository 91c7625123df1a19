/*
 * Wraps the static Z7Logger calls in an object that carries a fixed tag, so callers pass only a
 * level method and a message. forName and forClass both go through the private constructor, which
 * keeps only the text after the last dot as the tag. Each level method calls toString on its
 * message and forwards the level, tag and text to Z7Logger, so the message must not be null.
 */
package app.logging;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class TagLogger {

    private String tag;

    private TagLogger() {
        this("Logger");
    }

    /**
     * Example: "app.logging.TagLogger" has its last dot at index 11, so the tag is "TagLogger". A
     * name with no dot is kept whole, and null gives a null tag.
     */
    private TagLogger(String className) {
        int ind = (className != null) ? className.lastIndexOf('.') : -1;
        String simpleName;
        if (ind == -1) {
            simpleName = className;
        } else {
            simpleName = className.substring(ind + 1);
        }
        this.tag = simpleName;
    }

    public static TagLogger forName(String tag) {
        return new TagLogger(tag);
    }

    public static TagLogger forClass(Class clazz) {
        return new TagLogger((clazz != null) ? clazz.getSimpleName() : "Logger");
    }

    public void finer(Object message) {
        Z7Logger.log(Level.FINER, tag, message.toString());
    }

    public void fine(Object message) {
        Z7Logger.log(Level.FINE, tag, message.toString());
    }

    public void info(Object message) {
        Z7Logger.log(Level.INFO, tag, message.toString());
    }

    public void warning(Object message) {
        Z7Logger.log(Level.WARNING, tag, message.toString());
    }

    public void severe(Object message) {
        Z7Logger.log(Level.SEVERE, tag, message.toString());
    }

    public void finer(Object message, Throwable throwable) {
        Z7Logger.log(Level.FINER, tag, message.toString(), throwable);
    }

    public void warning(Object message, Throwable throwable) {
        Z7Logger.log(Level.WARNING, tag, message.toString(), throwable);
    }

    public void severe(Object message, Throwable throwable) {
        Z7Logger.log(Level.SEVERE, tag, message.toString(), throwable);
    }

    public boolean isFineEnabled() {
        return isLoggable(Level.FINE);
    }

    public boolean isFinerEnabled() {
        return isLoggable(Level.FINER);
    }

    public boolean isInfoEnabled() {
        return isLoggable(Level.INFO);
    }

    public boolean isFinestEnabled() {
        return isLoggable(Level.FINEST);
    }

    /**
     * Returns true for every level, so the four is*Enabled checks above always report true.
     */
    public boolean isLoggable(Level level) {
        return true;
    }

}
