package com.example.util;

public class Constant {

    /** The about data; the admin server's stand-in (stubs/about) serves it on this machine. */
    public static final String ABOUT_URL = "http://localhost:8089/about";
}
