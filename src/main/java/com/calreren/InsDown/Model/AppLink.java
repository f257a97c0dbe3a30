/*
 * Plain data holder for a linked app, with an image, an Android URL, a package name and a display
 * name, and a toString that prints all four.
 */
package com.calreren.InsDown.Model;

public class AppLink {
    public String image_9578;
    public String android_url;
    public String packagename;
    public String name;

    @Override
    public String toString() {
        return "AppLink{" +
                "image_9578='" + image_9578 + '\'' +
                ", android_url='" + android_url + '\'' +
                ", packagename='" + packagename + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
