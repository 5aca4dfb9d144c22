/*
 * Wraps one SQLite database holding four tables: contacts and contacts_sms, where each row is a
 * number marked "save" or "ignore"; contacts_call_block, where rows also carry an sms_on flag and
 * a reply text; and apps_announce, a list of app and package names. Every method that writes opens
 * the connection, runs one insert, update or delete and closes it again. Every query method uses
 * the shared database field as it is and returns a live Cursor, so callers must call open() first
 * and close each cursor themselves. A write call made in the middle of reading leaves the shared
 * connection closed, and open() must run again before the next query. Phone numbers lose
 * whitespace, hyphens and parentheses before they are stored or matched, so "(555) 123-4567" and
 * "555-123-4567" reach the same stored row.
 */
package com.belrevex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DatabaseConnector
{

    /**
     * File name handed to the helper with version 1; the helper's onCreate builds the tables only
     * when no database with this name exists yet.
     */
    private static final String DB_NAME = "WhosCalling";
    /**
     * Set only by open() and null until then, which is why close() checks it and why every query
     * method needs an earlier open().
     */
    private SQLiteDatabase database; // for interacting with the database
    private DatabaseOpenHelper dbOpenHelper; // for opening the database
    Context context;

    /**
     * Building the helper does not touch the disk; SQLiteOpenHelper creates the file and its
     * tables on the first getWritableDatabase call, made in open().
     */
    public DatabaseConnector (Context context)
    {
        // create a new DatabaseOpenHelper
        dbOpenHelper = new DatabaseOpenHelper(context, DB_NAME, null, 1);
        this.context=context;

    }

    /**
     * Leaves dbOpenHelper and database null, so an instance built this way has no helper for
     * open() to use; only the Context constructor sets one up.
     */
    public DatabaseConnector ()
    {


    }

    // open the database connection
    public void open() throws SQLException
    {
        // create or open a database for reading/writing
        database = dbOpenHelper.getWritableDatabase();
    } // end method open

    // close the database connection
    public void close()
    {
        // Covers the case where open() was never called, since database stays null until then.
        if (database != null)
            database.close(); // close the database connection
    } // end method close


    /**
     * Reads every "save" row of contacts ordered by _id. Like all the query methods here, it uses
     * the current connection without opening it, so open() must have been called and no write
     * method may have closed it since.
     */
    public Cursor getContactsToSave()
    {
        return database.query(
                "contacts", new String[] {"_id", "contact_name", "contact_number","state"},
                "state= \"save\"",null, null, null, "_id");
    }


    /**
     * Same as getContactsToSave for "ignore" rows; an empty table gives a cursor whose getCount()
     * is 0.
     */
    public Cursor getContactsToIgnore()
    {
        return database.query(
                "contacts", new String[] {"_id", "contact_name", "contact_number","state"},
                "state= \"ignore\"",null, null, null, "_id");
    }

    /**
     * Returns the "save" rows whose stored number equals the normalized input, without
     * contact_name in the projection; a getCount() above 0 means the number is on the save list.
     */
    public Cursor getContactToSaveRecByNumber(String number)
    {

        // strip spaces, dashes and parentheses from the number
        number = number.replaceAll("\\s+","");
        // Traced: "(555) 123-4567" becomes "5551234567" after these four steps; a leading "+" and
        // any other characters are kept, so "+1 555" becomes "+1555".
        number = number.replaceAll("-","");
        number = number.replaceAll("\\(","");
        number = number.replaceAll("\\)","");

        // The number is bound through ? as a value, while the state test is a fixed literal in the
        // selection.
        String leftPart = "contact_number=?";
        leftPart+=" AND state= \"save\"";
        return database.query(
                "contacts", new String[] {"_id",  "contact_number","state"},
                leftPart, new String[] {number}, null, null, "_id");
    } // end method get record by phone number

    /**
     * Mirror of getContactToSaveRecByNumber for "ignore" rows; a positive count means the number
     * is on the ignore list.
     */
    public Cursor getContactToIgnoreRecByNumber(String number)
    {


        number = number.replaceAll("\\s+","");
        number = number.replaceAll("-","");
        number = number.replaceAll("\\(","");
        number = number.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state= \"ignore\"";

        return database.query(
                "contacts", new String[] {"_id",  "contact_number","state"},
                leftPart, new String[] {number}, null,null, "_id");
    } // end method get record by phone number

    /**
     * Moves a number from "ignore" to "save". Only rows with that number that are now in "ignore"
     * change, so a number that is absent or already saved updates zero rows without error, and
     * every duplicate row for it changes together.
     */
    public void updateIgnoreToSave(String contactNumber)
    {


        contactNumber= contactNumber.replaceAll("\\s+","");
        contactNumber = contactNumber.replaceAll("-","");
        contactNumber = contactNumber.replaceAll("\\(","");
        contactNumber = contactNumber.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state=\"ignore\"";


        ContentValues newCon = new ContentValues();

        newCon.put("state", "save");

        // The connection is opened here and closed after the update, so it is closed when this
        // returns even if the caller had opened it for reading.
        open(); // open the database
        database.update("contacts", newCon, leftPart, new String[] {contactNumber});
        close(); // close the database
    }

    /**
     * Reverse of updateIgnoreToSave: this number's "save" rows become "ignore", and other rows are
     * untouched.
     */
    public void updateSaveToIgnore(String contactNumber)
    {


        contactNumber= contactNumber.replaceAll("\\s+","");
        contactNumber = contactNumber.replaceAll("-","");
        contactNumber = contactNumber.replaceAll("\\(","");
        contactNumber = contactNumber.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state=\"save\"";


        ContentValues newCon = new ContentValues();

        newCon.put("state", "ignore");

        open(); // open the database
        database.update("contacts", newCon, leftPart, new String[] {contactNumber});
        close(); // close the database
    }


    /**
     * Inserts without checking for an existing row, so adding the same number twice leaves two
     * rows and lookups then count 2. The state is stored as given, and the state queries see only
     * rows whose state is "save" or "ignore".
     */
    public void insertContactToSaveOrIgnore(String name, String phoneNumber, String state)
    {
        ContentValues newCon = new ContentValues();

        phoneNumber= phoneNumber.replaceAll("\\s+","");
        phoneNumber = phoneNumber.replaceAll("-","");
        phoneNumber = phoneNumber.replaceAll("\\(","");
        phoneNumber = phoneNumber.replaceAll("\\)","");

        newCon.put("contact_name", name);
        newCon.put("contact_number", phoneNumber);
        newCon.put("state", state);


        open(); // open the database
        database.insert("contacts", null, newCon);
        close(); // close the database
    }

    /**
     * Removes every row with this number, whatever its state.
     */
    public void deleteContact(String number)
    {

        open(); // open the database

        number= number.replaceAll("\\s+","");
        number = number.replaceAll("-","");
        number = number.replaceAll("\\(","");
        number = number.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        database.delete("contacts", leftPart, new String[] {number});
        close(); // close the database
    } // end method deleteContact

    /**
     * Clears all "save" rows of contacts; "ignore" rows stay.
     */
    public void deleteContactSave()
    {
        open(); // open the database
        database.delete("contacts", "state= \"save\"", null);
        close(); // close the database
    } // end method delete

    /**
     * Clears all "ignore" rows of contacts; "save" rows stay.
     */
    public void deleteContactIgnore()
    {
        open(); // open the database
        database.delete("contacts", "state= \"ignore\"", null);
        close(); // close the database
    } // end method delete





    /// ------------ Sms part --------


    public Cursor getContactsToSaveSms()
    {
        // The same queries as the calls section, run against contacts_sms; IncomingSms counts
        // these rows to decide whether a save list exists.
        return database.query(
                "contacts_sms", new String[] {"_id", "contact_name", "contact_number","state"},
                "state= \"save\"",null, null, null, "_id");
    }


    /**
     * A non-empty result makes IncomingSms drop messages from listed senders, but only when no
     * save list exists.
     */
    public Cursor getContactsToIgnoreSms()
    {
        return database.query(
                "contacts_sms", new String[] {"_id", "contact_name", "contact_number","state"},
                "state= \"ignore\"",null, null, null, "_id");
    }

    /**
     * Unlike the other lookups, this one also matches the number with a leading "+" prefix of
     * four characters cut: "+9611234567" finds "1234567" as well as "+9611234567".
     */
    public Cursor getContactToSaveRecByNumberSms(String number)
    {
        // Keeps the number as received so that its full form, prefix included, can be matched as
        // well.
        String whole = number;

        // drop the international prefix (first four characters)
        if(number.startsWith("+") && number.length() >= 4) {
            // The four characters are taken before spaces are stripped, and replace removes every
            // occurrence of them, not only the leading one. Traced: "+44 20-7946" gives the prefix
            // "+44 " and leaves "20-7946", which is normalized below to "207946".
            String prefix= number.substring(0,4);
            number = number.replace(prefix,"");
        }
        // Writes the shortened number to the debug log under the tag "now".
        Log.d("now",number);


        number = number.replaceAll("\\s+","");
        number = number.replaceAll("-","");
        number = number.replaceAll("\\(","");
        number = number.replaceAll("\\)","");

        // IN (?,?) matches either the shortened or the full number, so a row stored in either form
        // is found. For "+44 20-7946" the bound values are "207946" and "+44207946"; the character
        // class applied to whole removes the same characters as the four steps above.
        String leftPart = "contact_number IN (?,?)";
        leftPart+=" AND state= \"save\"";
        return database.query(
                "contacts_sms", new String[] {"_id",  "contact_number","state"},
                leftPart, new String[] {number, whole.replaceAll("[\\s()-]","")}, null, null, "_id");
    } // end method get record by phone number

    /**
     * Unlike the save lookup, this matches only the exact normalized number, so a sender
     * "+44207946" is not matched by an ignore row stored as "207946".
     */
    public Cursor getContactToIgnoreRecByNumberSms(String number)
    {


        number = number.replaceAll("\\s+","");
        number = number.replaceAll("-","");
        number = number.replaceAll("\\(","");
        number = number.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state= \"ignore\"";

        return database.query(
                "contacts_sms", new String[] {"_id",  "contact_number","state"},
                leftPart, new String[] {number}, null,null, "_id");
    } // end method get record by phone number

    /**
     * Same state change as updateIgnoreToSave, on contacts_sms.
     */
    public void updateIgnoreToSaveSms(String contactNumber)
    {


        contactNumber= contactNumber.replaceAll("\\s+","");
        contactNumber = contactNumber.replaceAll("-","");
        contactNumber = contactNumber.replaceAll("\\(","");
        contactNumber = contactNumber.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state=\"ignore\"";


        ContentValues newCon = new ContentValues();

        newCon.put("state", "save");

        open(); // open the database
        database.update("contacts_sms", newCon, leftPart, new String[] {contactNumber});
        close(); // close the database
    }

    /**
     * Same state change as updateSaveToIgnore, on contacts_sms.
     */
    public void updateSaveToIgnoreSms(String contactNumber)
    {


        contactNumber= contactNumber.replaceAll("\\s+","");
        contactNumber = contactNumber.replaceAll("-","");
        contactNumber = contactNumber.replaceAll("\\(","");
        contactNumber = contactNumber.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state=\"save\"";


        ContentValues newCon = new ContentValues();

        newCon.put("state", "ignore");

        open(); // open the database
        database.update("contacts_sms", newCon, leftPart, new String[] {contactNumber});
        close(); // close the database
    }


    /**
     * Same as insertContactToSaveOrIgnore, on contacts_sms. The stored form decides which incoming
     * forms the save lookup matches.
     */
    public void insertContactToSaveOrIgnoreSms(String name, String phoneNumber, String state)
    {
        ContentValues newCon = new ContentValues();

        phoneNumber= phoneNumber.replaceAll("\\s+","");
        phoneNumber = phoneNumber.replaceAll("-","");
        phoneNumber = phoneNumber.replaceAll("\\(","");
        phoneNumber = phoneNumber.replaceAll("\\)","");

        newCon.put("contact_name", name);
        newCon.put("contact_number", phoneNumber);
        newCon.put("state", state);


        open(); // open the database
        database.insert("contacts_sms", null, newCon);
        close(); // close the database
    }

    /**
     * Removes every contacts_sms row for this number, in either state.
     */
    public void deleteContactSms(String number)
    {

        open(); // open the database

        number= number.replaceAll("\\s+","");
        number = number.replaceAll("-","");
        number = number.replaceAll("\\(","");
        number = number.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        database.delete("contacts_sms", leftPart, new String[] {number});
        close(); // close the database
    }

    public void deleteContactSaveSms()
    {
        open(); // open the database
        database.delete("contacts_sms", "state= \"save\"", null);
        close(); // close the database
    } // end method delete

    public void deleteContactIgnoreSms()
    {
        open(); // open the database
        database.delete("contacts_sms", "state= \"ignore\"", null);
        close(); // close the database
    } // end method delete

    //BLOCK contacts
    
    public Cursor getContactsToBlock()
    {
        // In contacts_call_block the "save" state marks a blocked number. This list also returns
        // sms_on and the reply text, which the ignore list leaves out.
        return database.query(
                "contacts_call_block", new String[] {"_id", "contact_name", "contact_number", "sms_on", "contact_sms", "state"},
                "state= \"save\"",null, null, null, "_id");
    }


    public Cursor getContactsToIgnoreBlock()
    {
        return database.query(
                "contacts_call_block", new String[] {"_id", "contact_name", "contact_number","state"},
                "state= \"ignore\"",null, null, null, "_id");
    }

    /**
     * Returns sms_on and contact_sms for a blocked number, so a caller reads whether to reply, and
     * with what text, from the same row.
     */
    public Cursor getContactToBlockByNumber(String number)
    {

        number = number.replaceAll("\\s+","");
        number = number.replaceAll("-","");
        number = number.replaceAll("\\(","");
        number = number.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state= \"save\"";
        return database.query(
                "contacts_call_block", new String[] {"_id",  "contact_number","sms_on","contact_sms"},
                leftPart, new String[] {number.replaceAll("\\s+","")}, null, null, "_id");
    } // end method get record by phone number

    public Cursor getContactToIgnoreBlockByNumber(String number)
    {


        number = number.replaceAll("\\s+","");
        number = number.replaceAll("-","");
        number = number.replaceAll("\\(","");
        number = number.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state= \"ignore\"";

        return database.query(
                "contacts_call_block", new String[] {"_id",  "contact_number","sms_on","contact_sms"},
                leftPart, new String[] {number}, null,null, "_id");
    } // end method get record by phone number

    /**
     * Moves an ignored number to blocked ("save"); the sms_on value and reply text set at insert
     * are kept.
     */
    public void updateIgnoreToBlock(String contactNumber)
    {


        contactNumber= contactNumber.replaceAll("\\s+","");
        contactNumber = contactNumber.replaceAll("-","");
        contactNumber = contactNumber.replaceAll("\\(","");
        contactNumber = contactNumber.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state=\"ignore\"";


        ContentValues newCon = new ContentValues();

        newCon.put("state", "save");

        open(); // open the database
        database.update("contacts_call_block", newCon, leftPart, new String[] {contactNumber});
        close(); // close the database
    }

    /**
     * Moves a blocked number to "ignore"; its columns other than state keep their values.
     */
    public void updateBlockToIgnore(String contactNumber)
    {


        contactNumber= contactNumber.replaceAll("\\s+","");
        contactNumber = contactNumber.replaceAll("-","");
        contactNumber = contactNumber.replaceAll("\\(","");
        contactNumber = contactNumber.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state=\"save\"";


        ContentValues newCon = new ContentValues();

        newCon.put("state", "ignore");

        open(); // open the database
        database.update("contacts_call_block", newCon, leftPart, new String[] {contactNumber});
        close(); // close the database
    }

    /**
     * Changes the reply text only on blocked rows; an ignored number's text stays as it was,
     * although that row has the column too.
     */
    public void updateBlockSmsMessage(String contactNumber, String contactSms)
    {


        contactNumber= contactNumber.replaceAll("\\s+","");
        contactNumber = contactNumber.replaceAll("-","");
        contactNumber = contactNumber.replaceAll("\\(","");
        contactNumber = contactNumber.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        leftPart+=" AND state=\"save\"";


        ContentValues newCon = new ContentValues();

        newCon.put("contact_sms", contactSms);

        open(); // open the database
        database.update("contacts_call_block", newCon, leftPart, new String[] {contactNumber});
        close(); // close the database
    }


    /**
     * Every new row gets the fixed default reply below, which updateBlockSmsMessage can replace
     * later. sms_on is stored as the given string and is not interpreted here.
     */
    public void insertContactToBlockOrIgnore(String name, String phoneNumber, String state, String smsOn)
    {   ContentValues newCon = new ContentValues();

        phoneNumber= phoneNumber.replaceAll("\\s+","");
        phoneNumber = phoneNumber.replaceAll("-","");
        phoneNumber = phoneNumber.replaceAll("\\(","");
        phoneNumber = phoneNumber.replaceAll("\\)","");

        newCon.put("contact_name", name);
        newCon.put("contact_number", phoneNumber);
        newCon.put("state", state);
        newCon.put("sms_on", smsOn);
        newCon.put("contact_sms", "Sorry! I'm Busy. I'll get back to you ASAP");

        open(); // open the database
        database.insert("contacts_call_block", null, newCon);
        close(); // close the database
    }

    /**
     * Removes every contacts_call_block row for this number, blocked or ignored.
     */
    public void deleteContactBlockOrIgnore(String number)
    {

        number= number.replaceAll("\\s+","");
        number = number.replaceAll("-","");
        number = number.replaceAll("\\(","");
        number = number.replaceAll("\\)","");

        String leftPart = "contact_number=?";
        open(); // open the database
        database.delete("contacts_call_block", leftPart, new String[] {number});
        close(); // close the database
    }

    /**
     * Clears all blocked ("save") rows; ignored rows stay.
     */
    public void deleteContactBlock()
    {
        open(); // open the database
        database.delete("contacts_call_block", "state= \"save\"", null);
        close(); // close the database
    } // end method delete

        public void deleteContactIgnoreBlock()
    {
        open(); // open the database
        database.delete("contacts_call_block", "state= \"ignore\"", null);
        close(); // close the database
    } // end method delete



    /**
     * Stores the package name as given, without normalizing it or checking for duplicates;
     * deleteAppAnnounce later removes every row with that package name.
     */
    public void insertAppToAnnounce(String appName, String packageName)
    {
        ContentValues newCon = new ContentValues();

        newCon.put("app_name", appName);
        newCon.put("package_name", packageName);


        open(); // open the database
        database.insert("apps_announce", null, newCon);
        close(); // close the database
    }

    /**
     * Exact match on package_name, so a positive count means the package is listed; like the other
     * queries, it needs open() first.
     */
    public Cursor getAppToAnnounce(String packageName)
    {
        return database.query(
                "apps_announce", new String[] {"_id", "app_name", "package_name"},
                "package_name=?",new String[] {packageName}, null, null, "_id");
    }

    public Cursor getAllAppsToAnnounce()
    {
        // A null selection returns every row, ordered by _id.
        return database.query(
                "apps_announce", new String[] {"_id", "app_name", "package_name"},
                null,null, null, null, "_id");
    }

    public void deleteAppAnnounce(String package_name)
    {

        open(); // open the database

        database.delete("apps_announce", "package_name=?", new String[] {package_name});
        close(); // close the database
    }

    public void deleteAllApps()
    {
        open(); // open the database
        // A null where clause deletes all rows of apps_announce.
        database.delete("apps_announce", null, null);
        close(); // close the database
    } // end method delete
}
