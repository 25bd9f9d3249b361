/*
 * Holds the shared NetworkHelper in an enum constant, so it is created once when the enum class
 * initializes; NetworkHelper's static methods reach it through INSTANCE.helper.
 */
package com.dormerio.edifierdances.utils.net;

enum NetworkHelperSingleTon {

  INSTANCE;

  NetworkHelperSingleTon() {

  }

  NetworkHelper helper = new NetworkHelper();

}
