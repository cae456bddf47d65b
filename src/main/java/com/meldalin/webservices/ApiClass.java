/*
 * Builds the web service addresses the app uses as string constants, all derived from one server
 * root, with API endpoints under its api/ path and documents and image folders directly under the
 * root.
 */
package com.meldalin.webservices;

public class ApiClass {

    // The server's root: the system property meldalin.server points runs and tests at this machine
    public static final String serverRoot = System.getProperty("meldalin.server", "https://rides.example/app/public/");
    private static final String baseUrl = serverRoot + "api/";


    public static final String login = baseUrl + "login";
    public static final String signup = baseUrl + "signup";
    public static final String getDriveInfo = baseUrl+"getuserinfo";
    public static final String updateProfile = baseUrl+"updateprofile";
    public static final String getNearByDriver = baseUrl+"getnearbydriver";
    /**
     * Built from serverRoot rather than baseUrl, so this document sits outside api/.
     */
    public static final String Terms_and_Conditions_of_Service = serverRoot + "Terms_and_Conditions_of_Service.docx";
    public static final String togiverating = baseUrl+"togiverating";
    public static final String getridehistory = baseUrl+"getridehistory";
    public static final String getCharge = baseUrl+"getchargesetting";
    /**
     * Ends in a slash, so a file name can be appended directly.
     */
    public static final String imageBaseUrl = serverRoot + "profilepics/";

    public static final String VehicalImageBaseUrl = serverRoot + "vehiclepics/";
    public static final String placeIimageBaseUrl = serverRoot + "places/";
    public static final String getNearByPlaces = baseUrl+"getplaces";
}
