/*
 * Hosts the setup tutorial: a toolbar, a back button and five step indicators around one fragment
 * container. On creation it shows the address fragment, and it skips ahead to the camera-name
 * fragment when an address is already stored in preferences. The hosted fragments call back into
 * this activity to mark the current step, to show or hide the toolbar's up arrow and to show the
 * error screens from the util package.
 */
package jp.co.telvezo.aicfm.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.fragment.SetAddressFragment
import jp.co.telvezo.aicfm.fragment.SetCameraNameFragment
import jp.co.telvezo.aicfm.util.getStringPreference
import jp.co.telvezo.aicfm.util.showAccessTokenError
import jp.co.telvezo.aicfm.util.showDeviceReleaseError
import jp.co.telvezo.aicfm.util.showReceiptExpiredError

class TutorialBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tutorial_base)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.apply {
            title = ""
        }

        findViewById<Button>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }

        // A recreated activity (after a rotation, say) gets its fragments and back stack back from
        // the saved state, so the first step is added only on a fresh start.
        if (savedInstanceState != null) return

        // Read the saved address from preferences
        val address = getStringPreference(
            this@TutorialBaseActivity,
            "PREFERENCE_KEY_REGISTER_ADDRESS"
        )

        // Add the address fragment to the fragment_container view
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, SetAddressFragment()).commit()

        // The replace goes on the back stack, so pressing back pops it and shows the address
        // fragment added above again; a null or empty preference leaves the address fragment
        // showing.
        if (address != null && address.isNotEmpty()) {
            // Address already set: replace with the camera name fragment
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fragment_container, SetCameraNameFragment())
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }

    /**
     * Marks at most one step indicator as selected; an id that is not one of the five, such as
     * R.id.toolbar, leaves all five cleared.
     */
    fun setStepsSelected(id: Int) {
        findViewById<ImageView>(R.id.step_first).isSelected = false
        findViewById<ImageView>(R.id.step_second).isSelected = false
        findViewById<ImageView>(R.id.step_third).isSelected = false
        findViewById<ImageView>(R.id.step_forth).isSelected = false
        findViewById<ImageView>(R.id.step_fifth).isSelected = false

        when (id) {
            R.id.step_first -> findViewById<ImageView>(R.id.step_first).isSelected = true
            R.id.step_second -> findViewById<ImageView>(R.id.step_second).isSelected = true
            R.id.step_third -> findViewById<ImageView>(R.id.step_third).isSelected = true
            R.id.step_forth -> findViewById<ImageView>(R.id.step_forth).isSelected = true
            R.id.step_fifth -> findViewById<ImageView>(R.id.step_fifth).isSelected = true
        }

        // Posting waits until the queued layout pass has run, so the scroll to the top uses the
        // updated content.
        findViewById<ScrollView>(R.id.scrollView)?.post {
            findViewById<ScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_UP)
        }
    }

    /**
     * Shows or hides the toolbar's up arrow and makes it clickable; taps on it reach
     * onSupportNavigateUp.
     */
    fun setToolbarBackButton(isShown: Boolean) {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(isShown)
            setHomeButtonEnabled(isShown)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow acts the same as btn_back, and returning true marks the navigation
        // as handled.
        onBackPressed()
        return true
    }

    /**
     * Lets a hosted fragment show this error screen through its activity.
     */
    fun callShowSplashAccessTokenError() {
        showAccessTokenError(this)
    }

    fun callShowSplashDeviceReleaseError() {
        showDeviceReleaseError(this)
    }

    fun callShowSplashReceiptExpiredError() {
        showReceiptExpiredError(this)
    }
}
