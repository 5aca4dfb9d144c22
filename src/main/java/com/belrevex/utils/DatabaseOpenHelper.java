/*
 * Creates the app's SQLite schema the first time the database file is opened. onCreate runs one
 * CREATE TABLE for each of five tables, and each table has an autoincrement _id and not null text
 * columns. DatabaseConnector builds this helper and reaches the tables through
 * getWritableDatabase. onUpgrade leaves an existing database unchanged.
 */
package com.belrevex.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {



    // constructor
    public DatabaseOpenHelper (Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version)
    {
        // SQLiteOpenHelper only stores these settings; the file is opened or created on the first
        // getWritableDatabase or getReadableDatabase call.
        super(context, name, factory, version);
    } // end DatabaseOpenHelper constructor

    // creates the tables when the database is created
    @Override
    public void onCreate (SQLiteDatabase db)
    {
        // query to create a new table named favorites
        String createFavsQuery = "CREATE TABLE favorites" +
                " (_id integer primary key autoincrement," +
                " r_name string not null," +
                " country string not null" +
                ", genre string not null);";

        // contacts and contacts_sms share one layout, so the call and SMS methods of
        // DatabaseConnector differ only in table name.
        String createContactsSaveIgnoreQuery = "CREATE TABLE contacts"+
                " (_id integer primary key autoincrement," +
                " contact_number string not null," +
                " contact_name string not null," +
                " state string not null);";

        // Besides number, name and state, each row holds sms_on and a reply text, both declared
        // not null, so an insert must supply them.
        String createContactsBlockIgnoreCallsQuery = "CREATE TABLE contacts_call_block"+
                " (_id integer primary key autoincrement," +
                " contact_number string not null," +
                " contact_name string not null," +
                " sms_on string not null,"+
                " contact_sms string not null," +
                " state string not null);";

        String createContactsSaveIgnoreSmsQuery = "CREATE TABLE contacts_sms"+
                " (_id integer primary key autoincrement," +
                " contact_number string not null," +
                " contact_name string not null," +
                " state string not null);";


        String createAppsToAnnounceQuery="CREATE TABLE apps_announce"+
                " (_id integer primary key autoincrement," +
                " app_name string not null," +
                " package_name string not null);";




        // All five statements run inside the transaction the open helper wraps around onCreate, so
        // if one fails, none of the tables are kept and onCreate runs again on the next open.
        db.execSQL(createFavsQuery); // create favorites table
        db.execSQL(createContactsSaveIgnoreQuery); //create contacts table
        db.execSQL(createContactsSaveIgnoreSmsQuery);
        db.execSQL(createContactsBlockIgnoreCallsQuery);
        db.execSQL(createAppsToAnnounceQuery);
    } // end method onCreate

    // not used, but required for compatibility with the parent class
    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion,
                           int newVersion) { } // end method onUpgrade

} // end class DatabaseOpenHelper
