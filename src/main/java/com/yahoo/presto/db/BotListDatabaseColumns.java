/*
 * Column name strings for the bot list database, one public static field per column, so code
 * refers to fields instead of repeating literals.
 */
package com.yahoo.presto.db;

public class BotListDatabaseColumns {
    public static String NAME = "name";
    public static String DESCRIPTION = "description";
    public static String ICONURL = "iconUrl";
    public static String OWNER = "owner";
    public static String BOTORIGINNAME = "botOriginName";
    public static String PARAMETERS = "parameters";
    public static String ICONRESID = "iconResourceID" ;
}
