// Stand-in for the Gensee SDK type QAMsg (vendor SDK, not served); callers use it as a type only.
package com.gensee.entity;

public class QAMsg {
}
