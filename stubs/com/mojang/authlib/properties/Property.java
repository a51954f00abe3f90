/* Stand-in for authlib's Property record. */
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
