/*
 * Concrete launchable activity that adds nothing to WhiteBoardBaseActivity's behavior.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

public class WhiteBoardActivity extends WhiteBoardBaseActivity {
}
