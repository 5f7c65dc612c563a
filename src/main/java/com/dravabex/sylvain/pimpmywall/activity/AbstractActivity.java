/*
 * Empty AppCompatActivity base class; EditUserActivity extends it instead of AppCompatActivity.
 */
package com.dravabex.sylvain.pimpmywall.activity;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AbstractActivity extends AppCompatActivity {

}
