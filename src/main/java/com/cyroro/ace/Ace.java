package com.cyroro.ace;

import java.util.HashMap;

/**
 * Ace.java
 *
 */

public class Ace
{
    
    //Take in an array of verbs.
    //Set up token hashmap and cycle through verbs
    public static void run(Eng.Verb[] verbs)  throws Exception {
        HashMap toks = getInitialToks();
        
        for(Eng.Verb verb: verbs) {
            // Only verbs of type ktSet or ktLog run; all others are skipped. Every run shares one
            // token map, in array order.
            if(verb.getType() == Eng.ktSet || verb.getType() == Eng.ktLog) verb.exec(null, toks);
        }
        
        
        return;
    }
    
    
    /**
     * Method log
     * Print a message to standard output
     *
     * @param msg
     *
     */
    public static void log(String msg) {
        System.out.println(msg);
    }
    
    
    /**
     * Method proper
     * Upper-case the first character of the string
     *
     * @param str
     *
     * @return
     *
     */
    public static String proper(String str) {
        // substring(0,1) throws on an empty string; null and "" come back unchanged.
        if(str == null || str.isEmpty()) return str;
        
        // Only the first character changes, e.g. "abc" becomes "Abc".
        return str.substring(0,1).toUpperCase() + str.substring(1);
    }
    
    
  /**
   * Method getInitialToks
   * Set up our token hash
   * where K is the token name and V the value
   *
   * @return
   *
   */
  public static HashMap getInitialToks() {
    HashMap toks = new HashMap();
    toks.put("$", "$");
    
    return toks;
  }
    
    
    /**
     * Method e
     * Create an exception with the given message
     *
     * @param msg
     *
     * @return
     *
     */
    public static Exception e(String msg) {
        // Returned, not thrown; the caller must throw it.
        return( new Exception(msg) );
    }
    
}
