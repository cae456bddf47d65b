package com.meldalin.webservices;

public class ApiClass {

    private static final String baseUrl = "https://rides.example/app/public/api/";


    public static final String login = baseUrl + "login";
    public static final String signup = baseUrl + "signup";
    public static final String getDriveInfo = baseUrl+"getuserinfo";
    public static final String updateProfile = baseUrl+"updateprofile";
    public static final String getNearByDriver = baseUrl+"getnearbydriver";
    public static final String Terms_and_Conditions_of_Service = "https://rides.example/app/public/Terms_and_Conditions_of_Service.docx";
    public static final String togiverating = baseUrl+"togiverating";
    public static final String getridehistory = baseUrl+"getridehistory";
    public static final String getCharge = baseUrl+"getchargesetting";
    public static final String imageBaseUrl = "https://rides.example/app/public/profilepics/";

    public static final String VehicalImageBaseUrl = "https://rides.example/app/public/vehiclepics/";
    public static final String placeIimageBaseUrl = "https://rides.example/app/public/places/";
    public static final String getNearByPlaces = baseUrl+"getplaces";
}
