/*
 * Creates and upgrades a SQLite database by running a SQL script from a raw resource. The script
 * is split into statements ending in ";", with "//" comments removed, and "#ifVersion N" …
 * "#endif" lines enable statements only when the target version is at most N. onCreate runs the
 * script for the configured version and onUpgrade for the old version, all inside one transaction
 * per run.
 */
package com.daltevo.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ScriptDatabaseOpenHelper extends SQLiteOpenHelper {
    private static final String IF_VERSION_PREPROCESSOR_TAG = "#ifVersion";
    private static final String ENDIF_PREPROCESSOR_TAG = "#endif";

    private final int rawResourceId;
    private Context context;
    private int databaseVersion;

    public ScriptDatabaseOpenHelper(Context context, String databaseName, int rawResourceId, int version) throws IOException {
        super(context, databaseName, null, version);

        this.context = context;
        this.databaseVersion = version;
        this.rawResourceId = rawResourceId;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        executeCreationScript(sqLiteDatabase, databaseVersion);
    }

    /**
     * The resource is always closed, and any failure, SQL errors included, is rethrown as a
     * RuntimeException, so opening the database fails.
     */
    private void executeCreationScript(SQLiteDatabase sqLiteDatabase, int createAtVersion) {
        InputStream creationScript = context.getResources().openRawResource(rawResourceId);
        try {
            executeStream(sqLiteDatabase, creationScript, createAtVersion);
        }
        catch (Exception ex) {
            throw new RuntimeException("Failed to create database.", ex);
        }
        finally {
            try {
                creationScript.close();
            }
            catch (Exception ex) {
                // Ignore
            }
        }
    }

    private void executeStream(SQLiteDatabase sqLiteDatabase, InputStream creationScript, int createAtVersion) throws IOException {
        // If any statement or directive throws, endTransaction runs without
        // setTransactionSuccessful and every earlier statement of this run is rolled back.
        sqLiteDatabase.beginTransaction();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(creationScript, "UTF-8"), 8*1024);

            StringBuilder statementBuilder = new StringBuilder();
            boolean run = true;
            boolean currentStatementAllowed = true;
            while(run) {
                String line;
                boolean finishedStatement;

                line = reader.readLine();
                if (line == null) { // EOF
                    finishedStatement = true;
                    run = false;
                }
                else if (line.startsWith("#")) {
                    finishedStatement = false;
                    if (line.startsWith(IF_VERSION_PREPROCESSOR_TAG)) {
                        String versionText = line.substring(IF_VERSION_PREPROCESSOR_TAG.length()).trim();
                        int version;
                        try {
                            version = Integer.parseInt(versionText);
                        }
                        catch (NumberFormatException ex) {
                            throw new RuntimeException("Invalid version number: " + versionText);
                        }

                        // Example: creating at version 3, "#ifVersion 2" disables the block (3 >
                        // 2) while "#ifVersion 3" or "#ifVersion 5" enables it. Directives don't
                        // nest: any #endif re-enables statements, and other "#" lines are skipped.
                        if (createAtVersion > version) {
                            currentStatementAllowed = false;
                        }
                        else {
                            currentStatementAllowed = true;
                        }
                    }
                    else if (line.startsWith(ENDIF_PREPROCESSOR_TAG)) {
                        currentStatementAllowed = true;
                    }
                }
                else {
                    // Strip line comments
                    int commentBegin = line.indexOf("//");
                    // The cut happens at the first "//" anywhere on the line, including inside
                    // quoted SQL text.
                    if (commentBegin != -1) {
                        line = line.substring(0, commentBegin);
                    }

                    // Blank lines before a statement are dropped; blank lines inside a statement
                    // are kept.
                    if (statementBuilder.length() == 0 && line.length() == 0) {
                        finishedStatement = false; // Don't add empty lines
                    }
                    else {
                        statementBuilder.append(line);
                        statementBuilder.append("\n");

                        // Only a ";" as the last character ends a statement, so "x; " with a
                        // trailing space stays open.
                        if (line.endsWith(";")) {
                            finishedStatement = true;
                        }
                        else {
                            finishedStatement = false;
                        }
                    }
                }

                // The enabled flag is read when a statement finishes, so a statement spanning a
                // directive follows the last directive; text left at EOF without ";" still runs.
                if (finishedStatement) {
                    String statement = statementBuilder.toString().trim();
                    if (currentStatementAllowed && statement.length() != 0) {
                        sqLiteDatabase.execSQL(statement);
                    }
                    statementBuilder.setLength(0);
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        }
        finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * newVersion is unused; e.g. upgrading from 2 skips blocks marked 1 and runs those marked 2 or
     * higher.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Re-run the creation script for the old version.
        executeCreationScript(sqLiteDatabase, oldVersion);
    }
}
