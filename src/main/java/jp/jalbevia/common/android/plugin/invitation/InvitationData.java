/*
 * Mutable holder for one invitable user: an ID, name, description, icon URL and a selection flag
 * that the adapters toggle and the dialog reads to count and collect recipients. It is built
 * either empty and filled through setters, or straight from a twitter4j User.
 */
package jp.jalbevia.common.android.plugin.invitation;

import twitter4j.User;

public class InvitationData {

  private long id;
  private String name;
  private String description;
  private String userIconURL;
  private boolean isSelected;

  @Override
  public String toString() {
    return "id:" + getID() + " name:" + getName() + " description:" + getDescription() + " userIconURL:" + getUserIconURL() + " isSelected:" + isSelected();
  }

  public InvitationData() {
    super();
  }

  /**
   * Copies the user's ID, name, description and profile image URL, and every entry built this way
   * starts unselected.
   */
  public InvitationData(User user) {
    super();
    setID(user.getId());
    setName(user.getName());
    setDescription(user.getDescription());
    setUserIconURL(user.getProfileImageURL());
    setIsSelected(false);
  }

  public void setID(long id) {
    this.id = id;
  }

  public long getID() {
    return id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName(){
    return name;
  }

  public void setDescription(String description){
    this.description = description;
  }

  public String getDescription(){
    return description;
  }

  public void setUserIconURL(String url){
    userIconURL = url;
  }

  public String getUserIconURL() {
    return userIconURL;
  }

  public void setIsSelected(boolean isSelected) {
    this.isSelected = isSelected;
  }

  public boolean isSelected() {
    return isSelected;
  }

}
