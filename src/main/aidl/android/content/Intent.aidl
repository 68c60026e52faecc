// Stands in for the Android SDK's framework parcelable declaration of android.content.Intent (framework.aidl).
package android.content;

parcelable Intent;
