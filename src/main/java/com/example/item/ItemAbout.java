/*
 * Holds the about data's text fields, which are filled through setters; only the description has a
 * getter, so it is the one value a caller can read back.
 */
package com.example.item;

/**
 * One entry of the about data.
 */
public class ItemAbout {

    /**
     * Every field stays null until its setter is called.
     */
    private String appName;
    private String appLogo;
    private String appVersion;
    private String appAuthor;
    private String appEmail;
    private String appWebsite;
    private String appContact;
    private String appDescription;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppLogo(String appLogo) {
        this.appLogo = appLogo;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppAuthor(String appAuthor) {
        this.appAuthor = appAuthor;
    }

    public void setAppEmail(String appEmail) {
        this.appEmail = appEmail;
    }

    public void setAppWebsite(String appWebsite) {
        this.appWebsite = appWebsite;
    }

    public void setAppContact(String appContact) {
        this.appContact = appContact;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }
}
