// Stand-in for the Facebook Android SDK 3.x: com.facebook.model.GraphUser, the Graph API user
// (/me). The app only reads it as a GraphObject.
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
