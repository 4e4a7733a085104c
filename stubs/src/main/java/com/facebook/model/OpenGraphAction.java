/* Stand-in for the Facebook Android SDK 3.x (a sign-in service is not rebuilt here): see Session. */
package com.facebook.model;

public interface OpenGraphAction extends GraphObject {
}
