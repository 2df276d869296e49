/*
 * Declares an empty public class with no fields or methods.
 */
package com.zennerex.supportlib.Network;

public class ClientNetworkInterface {
}
