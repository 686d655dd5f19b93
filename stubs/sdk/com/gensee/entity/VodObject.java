// Stand-in for the Gensee SDK type VodObject (vendor SDK, not served); callers use it as a type only.
package com.gensee.entity;

public class VodObject {
}
