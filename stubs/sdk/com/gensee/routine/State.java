// Stand-in for the Gensee room publish/record state (vendor SDK, not served); a type only.
package com.gensee.routine;

public class State {
}
