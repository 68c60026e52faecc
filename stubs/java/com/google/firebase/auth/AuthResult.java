// Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth, not served here). The app only passes it
// through Task<AuthResult>; the signed-in user is FirebaseAuth.getCurrentUser().
package com.google.firebase.auth;

public interface AuthResult {
}
