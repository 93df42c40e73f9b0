// Stand-in for the Facebook SDK's Response (sign-in service, not reachable here); lib_Facebook
// reads nothing from it.
package com.facebook;

public class Response {
}
