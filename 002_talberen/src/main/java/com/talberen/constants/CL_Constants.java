/*
 * Application-wide constants, held as implicit public static final fields of an interface: the
 * version string and full software name, plain and bold fonts at fixed sizes, and shared date
 * formatters. Each formatter is one SimpleDateFormat instance that every user shares, and
 * SimpleDateFormat keeps mutable parsing state, so two threads must not use the same constant at
 * the same moment.
 */
package com.talberen.constants;

import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Constantes globales de l'application.
 *
 */
public interface CL_Constants {
    
    /** Version actuelle du logiciel. */
    String VERSION = "2026.7.1";

    /** Nom et version complete du logiciel. */
    String SOFTWARE = "ExampleVendor JTalbeRen v" + VERSION;
    
    /** Polices **/

    Font
    FONT_ARIAL_PLAIN_11 			    =  new Font("Arial Unicode MS", Font.PLAIN, 11),
    FONT_ARIAL_PLAIN_12 			    =  new Font("Arial Unicode MS", Font.PLAIN, 12),
    FONT_ARIAL_PLAIN_14 			    =  new Font("Arial Unicode MS", Font.PLAIN, 14),
    FONT_ARIAL_PLAIN_16 			    =  new Font("Arial Unicode MS", Font.PLAIN, 16),
 
    FONT_ARIAL_BOLD_11 			        =  new Font("Arial Unicode MS", Font.BOLD, 11),
    FONT_ARIAL_BOLD_12 			        =  new Font("Arial Unicode MS", Font.BOLD, 12),
    FONT_ARIAL_BOLD_14 			        =  new Font("Arial Unicode MS", Font.BOLD, 14),
    FONT_ARIAL_BOLD_16 			        =  new Font("Arial Unicode MS", Font.BOLD, 16),
    FONT_ARIAL_BOLD_18 			        =  new Font("Arial Unicode MS", Font.BOLD, 18),
    FONT_ARIAL_BOLD_20 			        =  new Font("Arial Unicode MS", Font.BOLD, 20),
    FONT_ARIAL_BOLD_24 			        =  new Font("Arial Unicode MS", Font.BOLD, 24),
    
    FONT_COURIER_PLAIN_12               =  new Font("Courier", Font.PLAIN, 12)
    ;
    
    /**
     * HH is the 0–23 hour, so a quarter past two in the afternoon prints as 14:15, not 02:15;
     * these two patterns carry no date part.
     */
    DateFormat DATEFORMATHHmm = new SimpleDateFormat("HH:mm");
    DateFormat DATEFORMATHHmmss = new SimpleDateFormat("HH:mm:ss");
    
    /**
     * Year alone, and month then year with no separator, which gives six digits such as 032024 for
     * MMyyyy.
     */
    DateFormat DATEFORMATyyyy = new SimpleDateFormat("yyyy");
    DateFormat DATEFORMATMMyyyy = new SimpleDateFormat("MMyyyy");

    /**
     * Eight-digit compact forms; the ddMM variant swaps day and month, so the two strings agree
     * only when the day equals the month number.
     */
    DateFormat DATEFORMATyyyyMMdd = new SimpleDateFormat("yyyyMMdd");
    DateFormat DATEFORMATyyyyddMM = new SimpleDateFormat("yyyyddMM");
    /**
     * Slash forms in month-first and day-first order; a string such as 04/05/2024 parses to
     * different dates depending on which of the two is used.
     */
    DateFormat DATEFORMATMMddyyyy = new SimpleDateFormat("MM/dd/yyyy");  
    DateFormat DATEFORMATddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");  
    
    /**
     * Date plus minutes, or plus seconds, in the same two slash orders as above.
     */
    DateFormat DATEFORMATMMddyyyyHHmm = new SimpleDateFormat("MM/dd/yyyy HH:mm");  
    DateFormat DATEFORMATddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    DateFormat DATEFORMATMMddyyyyHHmmss = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); 
    DateFormat DATEFORMATddMMyyyyHHmmss = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Twelve- and fourteen-digit stamps; the yyyyMMdd ones sort in time order as plain strings,
     * while the yyyyddMM ones do not.
     */
    DateFormat DATEFORMATyyyyMMddHHmm = new SimpleDateFormat("yyyyMMddHHmm");  
    DateFormat DATEFORMATyyyyddMMHHmm = new SimpleDateFormat("yyyyddMMHHmm");  
    DateFormat DATEFORMATyyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");  
    DateFormat DATEFORMATyyyyddMMHHmmss = new SimpleDateFormat("yyyyddMMHHmmss");  
}
