package com.pelvitec.Z7.common.contact;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import com.pelvitec.Z7.shared.Z7Preferences;

/**
 * Contains utility methods for accessing contact information.
 */
public class AddressBookUtils
{
    
    /**
     * Holds only static methods; the private constructor keeps it from being instantiated.
     */
    private AddressBookUtils()
    {
    }
    
    
    /**
     * Get the IM addresses associated with the supplied contact id.  Results will be filtered
     * according to the supplied filter parameter.
     * 
     * @param contactId the contact id
     * @param context application context
     * @param filter string that will be used to filter results
     * @return an ArrayList of ContactAction objects containing the results
     */
    public static ArrayList queryImAddresses( long contactId, Context context, String filter )
    {
        // Never returns null. A failed query or one with no matches yields an empty list, because
        // exceptions are logged and not rethrown.
        ArrayList addresses = new ArrayList( );      
     
        Cursor cursor = null;
        try
        {
            // Besides IM rows, the selection takes any row with a non-null presence mode, whatever
            // its mimetype. Column 0 of such rows is still read as the address.
            cursor =
                context.getContentResolver( ).query( ContactsContract.Data.CONTENT_URI,
                    ContactProjections.dataProjection,
                    "contact_id=? AND ( mimetype=? OR presence.mode IS NOT NULL  ) ",
                    new String[]
                    {String.valueOf( contactId ), Im.CONTENT_ITEM_TYPE},
                    null );
            
            if ( cursor != null && cursor.moveToFirst( ) )
            {    
        
                ArrayList checkList = new ArrayList( );
                do
                {
                    String addr = cursor.getString( 0 );
                    // The default applies when column 1 is null. It is checked through getString
                    // first, so a null protocol keeps 5 rather than whatever getInt yields for
                    // null.
                    int type = 5;
                    String label = null;
                    
                    if( cursor.getString( 1 ) != null )
                    {
                        type =  cursor.getInt( 1 );
                    }
                    
                    label = cursor.getString( 2 );
                    
                    // Null or blank addresses are skipped. Inside a do-while, continue still
                    // evaluates moveToNext, so the cursor advances.
                    if ( addr == null || addr.trim( ).length( ) == 0  )
                    {
                        continue;
                    }
                    
                    // A null filter matches every address. Otherwise the match is a case-sensitive
                    // substring test on the untrimmed address.
                    if( filter == null ||
                            addr == null || addr.contains( filter )  )
                    {
                        addr = addr.trim( ); 
                        
                        // Only the first row for each address is kept. Order follows the provider,
                        // since no sort order is given.
                        if ( !checkList.contains( addr.toLowerCase( ) ) )
                        {
                            addresses.add( new ContactAction( addr, type, label ) );
                            checkList.add( addr.toLowerCase( ) ); 
                        } 
                    }
                }
                while ( cursor.moveToNext( ) );
            }
        }
        catch ( Exception e )
        {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
            {
                Z7Logger.log( Level.SEVERE, "AddressBookUtils",
                    "Error in getContactIMAddresses ", e );
            }
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close( );
            }
        }
        
        return addresses;
    }
    
    /**
     * Get the email addresses associated with the supplied contact id.
     * 
     * @param contactId the contact id
     * @param context application context
     * @return an ArrayList of email addresses
     */
    public static ArrayList queryEmailAddresses( long contactId, Context context )
    {
        ArrayList addresses = new ArrayList( );
        
        Cursor cursor = null;
        try
        { 
            // The IS_SUPER_PRIMARY DESC sort puts the super-primary email first, so it is the copy
            // kept when duplicates follow.
            cursor =
                context.getContentResolver( ).query( Email.CONTENT_URI,
                    ContactProjections.primaryDataProjection,
                    Email.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                    new String[]
                    {String.valueOf( contactId ), Email.CONTENT_ITEM_TYPE},
                    Data.IS_SUPER_PRIMARY + " DESC" );
            
            if ( cursor != null && cursor.moveToFirst( ) )
            {
                ArrayList checkList = new ArrayList( );
                do
                {
                    String addr = cursor.getString( 0 );
                    if ( addr == null || addr.trim( ).length( ) == 0  )
                    {
                        continue;
                    }

                    addr = addr.trim( ); 
                    
                    if ( !checkList.contains( addr.toLowerCase( ) ) )
                    {
                        addresses.add( new ContactAction( addr, Email.CONTENT_ITEM_TYPE ) );
                        checkList.add( addr.toLowerCase( ) );
                    } 
                }
                while ( cursor.moveToNext( ) );
            }

        }
        catch ( Exception e )
        {
            if ( Z7Logger.isLoggable( Level.WARNING ) )
            {
                Z7Logger.log( Level.WARNING, "AddressBookUtils",
                    "exception while fetching contact email addresses: " + e );
            }
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close( );
            }
        }
        
        return addresses;
    }
    
    /**
     * Get the phone numbers associated with the supplied contact id.
     * 
     * @param contactId the contact id
     * @param stripHost indicates if host should be stripped from numbers
     * @param normalize indicates if contact numbers should be normalized
     * @param context application context
     * @param hostNumber host phone number for normalization
     * @return an ArrayList of phone numbers
     */
    public static ArrayList queryPhoneNumbers( long contactId, boolean stripHost, boolean normalize,
        Context context, String hostNumber )
    {
        ArrayList numbers = new ArrayList( );
        
        Cursor cursor = null;
        try
        {
            // No sort order is given, so numbers come back in provider order.
            cursor =
                context.getContentResolver( ).query( ContactsContract.Data.CONTENT_URI,
                    ContactProjections.primaryDataWithTypeProjection,
                    Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                    new String[]
                    {String.valueOf( contactId ), Phone.CONTENT_ITEM_TYPE},
                    null );
            
            if ( cursor != null && cursor.moveToFirst( ) )
            {    
                ArrayList checkList = new ArrayList( );
                
                do
                {
                    String number =
                        cursor.getString( cursor.getColumnIndex( Phone.NUMBER ) );
                    int type = cursor.getInt( cursor.getColumnIndex( Phone.TYPE ) );
                    
                    // Normalization runs before host stripping and before the blank check. For
                    // example, "(650) 253-0000" with a US SIM becomes "16502530000": the E.164
                    // form without its '+'.
                    if( normalize )
                    {
                        number =
                            normalizePhoneNumber( context, number, hostNumber).number;
                    }
                    
                    if( stripHost )
                    {
                        number = PingStrings.extractPhoneNumber( number );
                    }

                    // The blank check comes after normalizing and stripping, so a number that ends
                    // up empty is dropped.
                    if ( number == null || number.trim( ).length( ) == 0 )
                    {
                        continue;
                    }
                    number = number.trim( ); 

                    // Duplicates are compared in lowercase, and the lowercase form is what gets
                    // recorded.
                    if ( !checkList.contains( number.toLowerCase( ) ) )
                    {
                        numbers.add( new ContactAction( number, type ) );
                        checkList.add( number.toLowerCase( ) );
                    }

                }
                while ( cursor.moveToNext( ) );
            }

        }
        catch ( Exception e )
        {
            if ( Z7Logger.isLoggable( Level.WARNING ) )
            {
                Z7Logger.log( Level.WARNING, "AddressBookUtils",
                    "exception while fetching phone numbers: " + e );
            }
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close( );
            }
        }
        
        return numbers;
    }
    
    /**
     * Get the phone number strings associated with the supplied contact id.
     * 
     * @param contactId the contact id
     * @param stripHost indicates if host should be stripped from numbers
     * @param normalize indicates if contact numbers should be normalized
     * @param context application context
     * @param hostNumber host phone number for normalization
     * @return an ArrayList of phone number string values
     */    
    public static ArrayList getPhoneNumberStrings( long contactId, boolean stripHost, boolean normalize,
        Context context, String hostNumber )
    {
        // Same filtering, ordering and duplicate rules as queryPhoneNumbers; only the address
        // strings are kept.
        ArrayList addresses = queryPhoneNumbers( contactId, stripHost, normalize, context, hostNumber );
        return toAddressStrings( addresses );
    }
    
    /**
     * Get the email address strings associated with the supplied contact id.
     * 
     * @param contactId the contact id
     * @param context application context
     * @return an ArrayList of email address string values
     */
    public static ArrayList getEmailStrings( long contactId, Context context )
    {
        ArrayList addresses = queryEmailAddresses( contactId, context );
        return toAddressStrings( addresses );
    }
    
    /**
     * Get the im addresses associated with the supplied contact id.
     * 
     * @param contactId the contact id
     * @param context application context
     * @return an ArrayList of ContactAction objects of address destinations
     */
    public static ArrayList getImAddresses( long contactId, Context context )
    {
        // unfiltered return all addresses for the contact by passing null
        // as the filter parameter.
        return AddressBookUtils.queryImAddresses( contactId, context, null );
    }
    
    /**
     * Strip the String values from the list of ContactAction objects.
     * 
     * @param attrList ArrayList of ContactAction objects
     * @return an ArrayList of String values
     */
    public static ArrayList toAddressStrings( ArrayList attrList )
    {
        // Null input gives an empty list and order is preserved. Every element must be a
        // ContactAction, or the cast throws ClassCastException.
        ArrayList addresses = new ArrayList( );
        
        // Create an array for the contact addresses
        if( attrList != null )
        {
            int i = 0;
            for ( i = 0; i < attrList.size( ); ++i )
            {
                ContactAction element =
                    ( (ContactAction) attrList.get( i ) );
                addresses.add( element.getAddress( ) );
            }
        }
        
        return addresses;
    }

    /**
     * Normalize the supplied phone number, attempting to add the area code
     * of the host number if the number alone is not valid.
     * 
     * @param context reference to application context
     * @param n phone number 
     * @param hostPhoneNumber phone number assigned to device
     * @return PhoneNumberInfo object with results of number normalization
     */
    public static PhoneNumberInfo normalizePhoneNumber( Context context, String n, String hostPhoneNumber )
    {
        // The region used for parsing comes from the SIM's ISO country, then the default locale.
        // With neither, the input is returned unchanged and marked invalid.
        PhoneNumberInfo ni = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
        
        // first, try and find out the country Code from the sim
        String countryCode = tm.getSimCountryIso( );
        // if we didn't get anything, use the default locale
        if ( TextUtils.isEmpty( countryCode ) )
        {
            countryCode = Locale.getDefault( ).getCountry( );
        }
        // uppercase the value
        if ( !TextUtils.isEmpty( countryCode ) )
        {
            // getSimCountryIso returns lowercase, while PhoneNumberUtil region codes are uppercase
            // ISO 3166 codes.
            countryCode = countryCode.toUpperCase( );
        }

        if ( TextUtils.isEmpty( countryCode ) )
        {
            // If country code cannot be obtained, the normalization will not be performed
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
            {
                Z7Logger.log( Level.SEVERE, "AddressBookUtils", "Must have device country code to run phone number normalization!" );
            }
            ni = new PhoneNumberInfo( PhoneNumberUtil.PhoneNumberType.UNKNOWN, n, false );
        }
        else
        {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance( );
            
            try
            {
                PhoneNumber parsedNumber = phoneUtil.parse( n, countryCode );
                ni =
                    new PhoneNumberInfo( phoneUtil.getNumberType( parsedNumber ),
                        phoneUtil.format( parsedNumber, PhoneNumberFormat.E164 ),
                        phoneUtil.isValidNumber( parsedNumber ) );
                
                // if the number is not valid try prefixing the leading digits
                // of the host number and parse again
                if ( !ni.valid )
                {
                    // The retry applies only to numbers that look local: no leading '+' and fewer
                    // than 10 characters. Valid numbers skip it.
                    int receiptLength = n.length( );
                    if ( !n.startsWith( "+" ) && ( receiptLength < 10 ) )
                    {
                        // The host number is taken from the argument, then the line 1 number, then
                        // the global "msisdn" preference.
                        hostPhoneNumber = ( TextUtils.isEmpty( hostPhoneNumber ) ) ?
                                           tm.getLine1Number( ) : hostPhoneNumber;
                        
                        if ( TextUtils.isEmpty( hostPhoneNumber ) )
                        {
                            // Devices without a line number may still have an msisdn in the preferences
                            Z7Preferences pPrefs = PreferencesProvider.forGlobal( context );
                            hostPhoneNumber = pPrefs.getString( "msisdn", "" );
                        }
                        
                        if ( TextUtils.isEmpty( hostPhoneNumber ) )
                        {
                            if ( Z7Logger.isLoggable( Level.SEVERE ) )
                            {
                                Z7Logger.log( Level.SEVERE,
                                    "AddressBookUtils",
                                    "Must have device phone to run phone number normalization!" );
                            }
                            // Returns the first, invalid parse result, already in E.164 form, and
                            // skips the FINE log below.
                            return ni;
                        }
                        
                        int deviceLength = hostPhoneNumber.length( );
                        // The host must be at least two characters longer than the number. For
                        // example, host "16502530000" (11) and "2530001" (7) give prefix "1650",
                        // so "16502530001" is parsed.
                        if ( deviceLength >= ( receiptLength + 2 ) )
                        {
                            String resolvedAddress =
                                hostPhoneNumber.substring( 0, deviceLength - receiptLength ) + n;
                            
                            // If this second parse throws, the catch below returns the raw input
                            // rather than the first parse result.
                            parsedNumber = phoneUtil.parse( resolvedAddress, countryCode );
                            ni =
                                new PhoneNumberInfo( phoneUtil.getNumberType( parsedNumber ),
                                    phoneUtil.format( parsedNumber, PhoneNumberFormat.E164 ),
                                    phoneUtil.isValidNumber( parsedNumber ) );
                        }
                    }
                }

                if( Z7Logger.isLoggable( Level.FINE ) )
                {
                    Z7Logger.log( Level.FINE, "AddressBookUtils", n + "/" + hostPhoneNumber + "/" + countryCode + "->" + ni );
                }
            }
            catch ( NumberParseException e )
            {
                // On any parse failure the input comes back unchanged, invalid and of type
                // UNKNOWN; PhoneNumberInfo still drops a leading '+'.
                e.printStackTrace( );
                ni = new PhoneNumberInfo( PhoneNumberUtil.PhoneNumberType.UNKNOWN, n, false );
            }
        }
        
        return ni;
    }
    
    
    /**
     * Search for contacts subject to the provided filter and return the first
     * result.  The fields filled in are: raw contact id, contact id,
     * display name and lookup key.
     * 
     * @param filter database query subject used for filtering contacts
     * @param context application context
     * @return a ContactRecord object or null if no records are found
     */
    public static ContactRecord findFirstContact( String filter, Context context )
    {
        
        // filter goes in as a raw selection without arguments, so any values in it must already be
        // escaped, as the filter builders here do.
        ContactRecord contact = null;
        
        //Generate and run the query to find the contact information
        HashSet contacts = new HashSet( );
        loadRawContacts( filter, null, null, contacts, context );
        if( !contacts.isEmpty( ) )
        {
            // Records are collected in a HashSet, so "first" follows hash iteration order, not
            // query order. Which record comes back when several match is unspecified.
            Iterator iter = contacts.iterator( );
            if( iter.hasNext( ) )
            {
                contact = (ContactRecord) iter.next( );
            }
        }
        
        return contact;
    }
    /**
     * Query the data table and add a ContactRecord for every row to the collection.
     * @param selection query selection
     * @param selectionArgs query selection arguments
     * @param sortOrder query sort order
     * @param contacts collection receiving the ContactRecord objects
     * @param context application context
     */
    private static void loadRawContacts( String selection, String selectionArgs[], String sortOrder, 
        Collection contacts, Context context )
    {
        // Adds one ContactRecord per data row, so a contact with many rows adds several records.
        // Whether a HashSet merges them depends on ContactRecord equality.
        Cursor cursor = null;
        
        try
        {
            cursor =
                context.getContentResolver( ).query( ContactsContract.Data.CONTENT_URI,
                    ContactProjections.contactProjection,
                    selection,
                    selectionArgs, sortOrder );
            
            if( cursor != null && cursor.moveToFirst( ) )
            {
                do
                {
                    // getColumnIndex returns -1 for a column absent from the projection.
                    // ContactProjections.contactProjection must therefore include all four
                    // columns.
                    contacts.add( new ContactRecord( cursor.getLong( cursor.getColumnIndex( Data.RAW_CONTACT_ID ) ),
                        cursor.getLong( cursor.getColumnIndex( Data.CONTACT_ID ) ),
                        cursor.getString( cursor.getColumnIndex( Data.DISPLAY_NAME ) ),
                        cursor.getString( cursor.getColumnIndex( Data.LOOKUP_KEY ) ) ) ); 
                }
                while( cursor.moveToNext( ) );
            }
        }
        catch( Exception e )
        {
            if( Z7Logger.isLoggable( Level.SEVERE ) )
            {
                Z7Logger.log( Level.SEVERE, "AddressBookUtils", "Error in getRawContactData", e );
            }
        } finally
        {
            if( cursor != null )
                cursor.close( );
        }
    }
    
    
    /**
     * Filter contacts by Email Address 
     * @param email email address
     * @return query subject for email filter
     */
    public static String emailFilter( String email )
    {
        return buildLikeClause( email, Email.DATA,
            Email.CONTENT_ITEM_TYPE );
    }
    
    /**
     *  Filter contacts by IM address 
     * @param imAddress IM address
     * @return query subject for IM address 
     */
    public static String imFilter( String imAddress )
    {
        return buildLikeClause( imAddress, Im.DATA,
            Im.CONTENT_ITEM_TYPE );
    }

    /**
     * Filter contacts by full name 
     * @param fullName full name value
     * @return query subject for full name
     */
    public static String nameFilter( String fullName )
    {
        // fullName must be non-null. For example, "Ann Mary Lee Smith" gives first "Ann", middle
        // "Mary Lee" and last "Smith".
        StringTokenizer st = new StringTokenizer( fullName );
        ArrayList tokens = new ArrayList( );
        String lastName, middleName, firstName, orderName;
        
        while( st.hasMoreTokens( ) )
        {
            tokens.add( st.nextToken( ) );
        }
        
        firstName = (tokens.size( ) > 0) ? (String) tokens.get( 0 ) : null;
        lastName = (tokens.size( ) > 1) ? (String) tokens.get( tokens.size( ) - 1 ) : null;
        
        middleName = null;
        
        if( tokens.size( ) > 2 )
        {
            middleName = "";
            for( int i = 1; i < tokens.size( ) - 1; i++ )
            {
                if( i > 1 )
                {
                    middleName += " ";
                }
                middleName += (String) tokens.get( i );
            }
        }
        
        // Both token orders are tried, because the input does not say which token is the given
        // name. A single token is tried as given name and as family name.
        orderName = "( " + buildNameClause( firstName, middleName, lastName ) + " )";
        orderName += " OR ";
        orderName += "( " + buildNameClause( lastName, middleName, firstName ) + " )";

        
        // The result has the form ((order A) OR (order B)) AND a structured-name mimetype, OR a
        // nickname row equal to the whole string.
        String filter =
                new StringBuffer( ).append( "( ( " ).append( orderName ).append( ") AND " ).append( Data.MIMETYPE ).append( "='" )
                    .append( StructuredName.CONTENT_ITEM_TYPE ).append( "') OR " ).
                    append( nicknameFilter( fullName ) ).toString( );       
        return filter;
    }
    
    /**
     * Compose clause for name compound queries 
     * @param first first value
     * @param second second value
     * @param third third value
     * @return compound query segment
     */
    public static String buildNameClause( String first, String second, String third )
    {
        // Null parts are left out and only the first present part lacks a leading AND. All nulls
        // give an empty string.
        StringBuffer query = new StringBuffer( );
        
        if( first != null )
        {
            query.append( " " );
            query.append( StructuredName.GIVEN_NAME );
            query.append( " ='" );
            query.append( escapeSqlLiteral( first ) );
            query.append( "' " );
        }
        
        if( second != null )
        {
            query.append( query.length( ) > 0 ? " AND " : " " );
            query.append( StructuredName.MIDDLE_NAME );
            query.append( " ='" );
            query.append( escapeSqlLiteral( second ) );
            query.append( "' " );
        }
        
        if( third != null )
        {
            query.append( query.length( ) > 0 ? " AND " : " " );
            query.append( StructuredName.FAMILY_NAME );
            query.append( " ='" );
            query.append( escapeSqlLiteral( third ) );
            query.append( "' " );
        }
        
        return query.toString( );
    }
    
    
    /**
     * Filter a nickname query
     * @param nickname name
     * @return nickname query subject
     */
    public static String nicknameFilter( String nickname )
    {
        // The whole, untokenised string is compared by equality with the nickname.
        return new StringBuffer( ).append( " ( " ).append( Nickname.NAME ).append( "='" ).append( escapeSqlLiteral( nickname ) ).append( "' AND " )
            .append( Data.MIMETYPE ).append( "='" ).append( Nickname.CONTENT_ITEM_TYPE ).append( "' ) " )
            .toString( );
    }
    
    
    /**
     * Generate a standard query clause using a "like" search instead of equality
     * @param value value to be searched for
     * @param type column to be searched
     * @param field mime type of the data rows
     * @return clause for the specified column with wildcards included
     */
    private static String buildLikeClause( String value, String type, String field )
    {
        // For example, value "o'neil" on Email.DATA gives "(  ( data1 like '%o''neil%' ) AND
        // mimetype='...') ".
        StringBuffer addressClause = new StringBuffer( );
        
        addressClause.append( " ( " );
        addressClause.append( " ( " ).append( type ).append( " like " ).append( "'%" ).append( escapeSqlLiteral( value ) ).append( "%' )" );
        addressClause.append( " AND mimetype=" ).append( "'" ).append( field ).append( "'" );
        addressClause.append( ") " );
        
        return addressClause.toString( );
    }
    
    /**
     * Double single quotes so the value can be placed inside a quoted SQL literal.
     * @param value value to be escaped, may be null
     * @return escaped value or null
     */
    private static String escapeSqlLiteral( String value )
    {
        // Doubling quotes keeps a value inside a single-quoted SQL literal, so "O'Hara" becomes
        // "O''Hara". Null passes through.
        return value == null ? null : value.replace( "'", "''" );
    }
    
    /**
     * Search for the contact id by phone number using the phone lookup.  
     * 
     * @param phoneNumber phone number
     * @param context  application context
     * @return id of the contact or -1 if none is found
     */
    public static long lookupContactIdByPhone( String phoneNumber, Context context )
    {
        // Stays -1 when nothing matches or the query throws.
        long id = -1;
        
        // The number is encoded because it becomes a path segment; characters such as '#' or '/'
        // would otherwise change the URI.
        Uri contactUri =
            Uri.withAppendedPath( PhoneLookup.CONTENT_FILTER_URI, Uri.encode( phoneNumber ) );
        
        Cursor cursor = null;
        try
        {
            cursor =
                context.getContentResolver( ).query( contactUri, ContactProjections.idProjection, null, null, null);
            
            if ( cursor != null && cursor.moveToFirst( ) )
            {
                // Only the first match is used; column 0 is read as the contact id.
                id = cursor.getLong( 0 );
            }
        }
        catch ( Exception e )
        {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
            {
                Z7Logger.log( Level.SEVERE, "AddressBookUtils", "exception " + e );
            }
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close( );
            }
        }
        
        return id;
    }
    
    /**
     * Search for contact information by phone number.  
     * 
     * @param phoneNumber phone number
     * @param context  application context
     * @return first matching contact or null if none is found
     */
    public static ContactRecord findContactByPhone( String phoneNumber, Context context )
    {
        ContactRecord contact = null;
        
        long id = lookupContactIdByPhone( phoneNumber, context );
        // Ids of zero or below count as not found, which covers the -1 sentinel. Concatenating the
        // id is harmless because it is a long.
        if( id > 0 )
        {
            // Generate and run the query to find the contact information
            contact = findFirstContact( "contact_id=" + id, context );
        }
        
        return contact;
    }
    
    
    /**
     * Search for contact information by IM address.  
     * 
     * @param imAddress IM address
     * @param context  application context
     * @return first matching contact if any exists
     */
    public static ContactRecord findContactByIm( String imAddress, Context context )
    {
        return findFirstContact( imFilter( imAddress ), context );
    }

    /**
     * Search for contacts whose structured name or nickname matches the supplied name.  
     * 
     * @param imAddress name to be matched
     * @param context  application context
     * @return ArrayList containing zero or more ContactRecord objects
     */
    public static ArrayList getContactsByIm( String imAddress, Context context )
    {
        ArrayList contacts = new ArrayList( );
        loadRawContacts( nameFilter( imAddress ), null, null, contacts, context );
        return contacts;
    }

    /**
     * Check whether a contact with the supplied id exists.  
     * 
     * @param contactId contact id
     * @param context  application context
     * @return whether the contact exists in the address book
     */   
    public static boolean contactExists( long contactId, Context context )
    {
        Cursor cursor = null;
        // Set true when at least one row matches. A failed query leaves it false, so an error
        // reads the same as a missing contact.
        boolean deleted = false;
        
        try
        { 
            cursor =
                context.getContentResolver( ).query( ContactsContract.Contacts.CONTENT_URI,
                    ContactProjections.idProjection,
                    Contacts._ID + "= ?",
                    new String[]
                    {String.valueOf(  contactId )}, null);
            
            if( cursor != null && cursor.getCount( ) > 0 ){
                deleted = true;
            }
        }
        catch( Exception e )
        {
            if( Z7Logger.isLoggable( java.util.logging.Level.SEVERE ) )
            {
                Z7Logger.log( java.util.logging.Level.SEVERE, "AddressBookUtils",
                    "exception while checking for deleted contacts (nab): ", e );
            }
        }
        finally
        {
            if( cursor != null )
            {
                cursor.close( );
            }
        }
        
        return deleted; 
    }

    /**
     * Attempt to resolve the phone number part of an address to a display name.
     * 
     * @param address address in the form number@host
     * @param context application context
     * @return display name, or the address if none is found
     */
    public static String resolveDisplayName( String address, Context context )
    {
        // address must be non-null. For example, "16502530000@host" looks up "16502530000" and
        // returns the name if one is found, otherwise the full original address.
        String phoneNumber = address;
        int pos = address.indexOf( '@' );
        // With no '@', or '@' at index 0, no lookup happens and the address comes back unchanged.
        if ( pos > 0 )
        {
            address = address.substring( 0, pos );
            String displayName = lookupDisplayNameByPhone( address, context );
            if ( TextUtils.isEmpty( displayName ) == false )
            {
                phoneNumber = displayName;
            }
        }
        return phoneNumber;
    }

    /**
     * Get the display name of the contact matching the phone number.
     * 
     * @param phoneNumber phone number
     * @param context application context
     * @return the display name or null if none is found
     */
    public static String lookupDisplayNameByPhone( String phoneNumber, Context context )
    {
        String displayName = null;
        
        Uri contactUri =
            Uri.withAppendedPath( PhoneLookup.CONTENT_FILTER_URI, Uri.encode( phoneNumber ) );
        
        Cursor cursor = null;
        try
        {
            cursor =
                context.getContentResolver( ).query( contactUri, ContactProjections.displayNameProjection, null, null, null );
            
            if ( cursor != null && cursor.moveToFirst( ) )
            {
                // Only the first matching contact's name is returned.
                displayName = cursor.getString( 0 );
            }

        }
        catch ( Exception e )
        {
            if ( Z7Logger.isLoggable( Level.WARNING ) )
            {
                Z7Logger.log( Level.WARNING, "AddressBookUtils",
                    "exception while matcing phone number to contact: " + e );
            }
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close( );
            }
        }
        
        return displayName;
    }

    /**
     * Insert the provided IM address into the database.
     * 
     * @param rawContactId raw contact id
     * @param address IM address
     * @param type IM protocol type
     * @param customLabel custom protocol label
     * @param context application context
     */
    public static void insertImAddress(  long rawContactId, String address, int type, String customLabel, Context context )
    {
        // A batch of one insert. Failure is only logged, so the caller cannot tell whether the row
        // was written.
        ArrayList operations = new ArrayList( );
        operations.add( buildImInsertOperation( rawContactId, address, type, customLabel ) );
                
        try
        {
            context.getContentResolver( ).applyBatch( ContactsContract.AUTHORITY, operations );
        }
        catch ( Exception e )
        {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
            {
                Z7Logger.log( Level.SEVERE, "AddressBookUtils", "Raw Contact Insert Failed", e );
            }
        }
    }    
    
    /**
     * Compose the various fields for an IM address into a single insert
     * operation. 
     * 
     * @param id  raw contact id
     * @param address IM address
     * @param type IM protocol type
     * @param customLabel custom label
     * @return a ContentProviderOperation inserting the IM data row
     */
    public static ContentProviderOperation buildImInsertOperation( long id, String address,
        int type, String customLabel )
    {
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newInsert( Data.CONTENT_URI );
        builder.withValue( Im.RAW_CONTACT_ID, id ).withValue( Im.MIMETYPE,
            Im.CONTENT_ITEM_TYPE ).withValue( Im.DATA, address ).withValue( Im.PROTOCOL,
            type ).build( );
        
        // customLabel is stored only for PROTOCOL_CUSTOM and is ignored for other protocols.
        if( type == Im.PROTOCOL_CUSTOM )
        {
            builder.withValue( Im.CUSTOM_PROTOCOL, customLabel );
        }
        
        return builder.build( );
    }
    
    /**
     * Insert a new data row for the first raw contact of the contact.
     * 
     * @param contactId contact id
     * @param cv database fields/values
     * @param context application context
     */
    public static void insertContactData( long contactId, ContentValues cv, Context context )
    {
        // The id is a long, so concatenating it into the selection is harmless. With no matching
        // rows nothing is inserted, and nothing signals it.
        Cursor cursor = null;
        try
        {
            cursor =
                context.getContentResolver( ).query( ContactsContract.Data.CONTENT_URI,
                    ContactProjections.contactProjection,
                    Data.CONTACT_ID + "=" + contactId, null,
                    null);
            
            if ( cursor != null && cursor.moveToFirst( ) )
            {
                // This writes into the caller's ContentValues. The raw contact is whichever
                // appears on the first row the provider returns.
                cv.put( Data.RAW_CONTACT_ID, cursor.getLong( cursor.getColumnIndex( Data.RAW_CONTACT_ID ) ) );
                
                ArrayList operations = new ArrayList( );
                operations.add( ContentProviderOperation.newInsert(
                        ContactsContract.Data.CONTENT_URI ).withValues(
                    cv ).build( ) );
                
                try
                {
                    context.getContentResolver( ).applyBatch( ContactsContract.AUTHORITY, operations );
                }
                catch ( Exception e )
                {
                    if ( Z7Logger.isLoggable( Level.SEVERE ) )
                    {
                        Z7Logger.log( Level.SEVERE, "AddressBookUtils", "Error in savePhoneNumber", e );
                    }
                }
            }

        }
        catch ( Exception e )
        {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
            {
                Z7Logger.log( Level.SEVERE, "AddressBookUtils", "Exception in savePhoneNumber", e );
            }
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close( );
            }
        }
    }    
}
