package com.dravabex.sylvain.lib

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/**
 * Collects a question from the user and hands it to an email app, with the recipient, subject and
 * screen title taken from the launching intent's extras; it can also open a separate FAQ screen.
 */
class ContactActivity : AppCompatActivity() {

    /**
     * These four fields are filled from the extras in onCreate before initViews runs, so the views
     * and click handlers read the caller's values.
     */
    var title: String? = ""
    var emailAddress: String? = ""
    var emailObject: String? = ""
    var faqIntent: Intent? = null

    companion object {
        val EXTRA_TITLE = "EXTRA_TILE"
        val EXTRA_EMAIL_ADDRESS = "EXTRA_EMAIL_ADDRESS"
        val EXTRA_EMAIL_OBJECT = "EXTRA_EMAIL_OBJECT"
        val EXTRA_FAQ_INTENT = "EXTRA_FAQ_INTENT"
        val MIN_MESSAGE_LENGHT = 20

        /**
         * Starts the screen with every extra that onCreate requires; callers should use this or
         * getIntent rather than building the intent by hand.
         */
        @JvmStatic
        fun startActivity(context: Context, title: String, emailAddress: String, emailObject: String, faqIntent: Intent) {
            context.startActivity(getIntent(context, title, emailAddress, emailObject, faqIntent))
        }

        @JvmStatic
        fun getIntent(context: Context, title: String, emailAddress: String, emailObject: String, faqIntent: Intent): Intent {
            // All four extras go into one bundle, and onCreate checks for each of these keys.
            val intent = Intent(context, ContactActivity::class.java)

            val bundle = Bundle()
            bundle.putString(EXTRA_TITLE, title)
            bundle.putString(EXTRA_EMAIL_ADDRESS, emailAddress)
            bundle.putString(EXTRA_EMAIL_OBJECT, emailObject)
            bundle.putParcelable(EXTRA_FAQ_INTENT, faqIntent)
            intent.putExtras(bundle)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ca_activity_contact)

        val extras = intent.extras

        // Only the presence of each key is checked, so a key that holds null still passes.
        if (extras != null &&
            extras.containsKey(EXTRA_TITLE) &&
            extras.containsKey(EXTRA_EMAIL_ADDRESS) &&
            extras.containsKey(EXTRA_EMAIL_OBJECT) &&
            extras.containsKey(EXTRA_FAQ_INTENT)) {

            title = extras.getString(EXTRA_TITLE)
            emailAddress = extras.getString(EXTRA_EMAIL_ADDRESS)
            emailObject = extras.getString(EXTRA_EMAIL_OBJECT)
            faqIntent = extras.getParcelable(EXTRA_FAQ_INTENT)

            initViews()
        } else {
            // Fails fast when the screen is launched without the extras that getIntent supplies.
            throw IllegalStateException("Missing arguments, use start activity pattern")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the action bar's up arrow is handled here, and it behaves like the back button;
        // every other item goes to the superclass.
        if (item == null || item.itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item)
        } else {
            onBackPressed()
            return true
        }
    }

    private fun initViews() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = title
        }

        // The message is rechecked after every edit, so the send button's state follows the text
        // length as the user types.
        findViewById<EditText>(R.id.question_edittext).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkMessageValidity()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        findViewById<Button>(R.id.send_button).setOnClickListener(View.OnClickListener() {
            sendEmail()
        })

        findViewById<Button>(R.id.faq_button).setOnClickListener(View.OnClickListener() {
            openFAQ()
        })
    }

    private fun checkMessageValidity() {
        val question = findViewById<EditText>(R.id.question_edittext)
        val questionText = question.text.toString()

        val button = findViewById<Button>(R.id.send_button)
        // The check is strictly greater than, so with MIN_MESSAGE_LENGHT at 20, a 20-character
        // question keeps the button disabled and a 21-character one enables it.
        button.isEnabled = (questionText.length > MIN_MESSAGE_LENGHT)
    }

    private fun sendEmail() {
        // The mailto URI carries the recipient, so ACTION_SENDTO reaches only apps that handle
        // that scheme, and the chooser lets the user pick one of them.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailObject)

        val question = findViewById<EditText>(R.id.question_edittext)
        emailIntent.putExtra(Intent.EXTRA_TEXT, question.text.toString())
        startActivity(Intent.createChooser(emailIntent, getString(R.string.ca_send)))

        // Closes the form once the chooser is started, so returning from the email app goes back
        // to the caller rather than to this screen.
        finish()
    }

    private fun openFAQ() {
        // Starts whatever intent the caller supplied as EXTRA_FAQ_INTENT.
        startActivity(faqIntent)
    }
}
