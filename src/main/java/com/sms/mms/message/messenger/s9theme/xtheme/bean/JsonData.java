/*
 * Record of an id, name, thumbnail and linkZip, exposed through getters with no setters; the
 * no-argument constructor leaves the strings null and the id 0.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.bean;

public class JsonData {
  private int id;

  private String name;

  private String thumbnail;

  private String linkZip;

  public JsonData() {
  }

  public JsonData(int id, String name, String thumbnail, String linkZip) {
    this.id = id;
    this.name = name;
    this.thumbnail = thumbnail;
    this.linkZip = linkZip;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public String getLinkZip() {
    return linkZip;
  }
}
