/*
 * Lets the user pick the active server configuration from a stored list and add new entries by
 * scanning a code or importing a JSON file. onCreate wires three floating buttons, where fabAdd
 * toggles a small menu holding the scan and file buttons. A picked file comes back through
 * onActivityResult, which passes its Uri to importConfigFile to validate and store it in the
 * application's config list. onResume then rebuilds one row per stored entry. Tapping a row makes
 * it the active configuration and closes the screen, and imported entries can be deleted from a
 * row's popup menu.
 */
package com.branerix.ion.mobile.config

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.PopupMenu
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.auth.AuthApplication
import library.shared.base.core.res.DimenIds.translation_file
import library.shared.base.core.res.DimenIds.translation_scan
import app.res.strings.DrawableIds.ion_library_ic_action_close
import app.res.strings.DrawableIds.ion_library_ic_action_new
import library.shared.base.core.res.LayoutIds.ion_library_setting_item
import library.shared.base.core.res.LayoutIds.ion_library_settings
import app.res.strings.MenuIds.ion_library_delete_menu
import app.res.strings.StringResources.ion_library_already_exist
import app.res.strings.StringResources.ion_library_from_file_message
import app.res.strings.StringResources.ion_library_wrong_config_file
import app.res.strings.ViewIds.fabAdd
import app.res.strings.ViewIds.fabFile
import app.res.strings.ViewIds.fabScan
import app.res.strings.ViewIds.ivMore
import app.res.strings.ViewIds.layoutContainer
import app.res.strings.ViewIds.tvHostName
import app.res.strings.ViewIds.tvTenant
import com.branerix.ion.mobile.qr.CodeReaderActivity
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {
    /**
     * Set in onCreate from the Application object, and used by every other method for the stored
     * config list and the active configuration.
     */
    private lateinit var app: AuthApplication

    /**
     * Reads a configuration JSON from the given uri and adds it to the configuration list.
     * Returns false when the file could not be read or lacks one of the required keys.
     */
    private fun importConfigFile(uri: Uri): Boolean {
        // Stays null if opening fails, because both opening branches swallow IOException. The null
        // stream then falls through to return false.
        var ins: InputStream? = null
        // A file Uri is opened directly from its path. Any other scheme, such as content, goes
        // through the ContentResolver.
        if (uri.scheme!!.toLowerCase() == ContentResolver.SCHEME_FILE) {
            try {
                ins = FileInputStream(uri.path)
            } catch (ignored: IOException) {
            }

        } else {
            try {
                ins = contentResolver.openInputStream(uri)
            } catch (ignored: IOException) {
            }

        }

        if(ins != null) {
            // A read that fails closes the stream and returns false.
            val text = try {
                ins.reader().readText()
            } catch (ex: IOException) {
                return false
            } finally {
                ins.close()
            }

            // Text that is not valid JSON becomes an empty object, which fails the key check below
            // and so ends in return false.
            val obj:JSONObject = try {
                JSONObject(text)
            } catch (ex: JSONException) {
                JSONObject()
            }
            if(obj.has("ti") && obj.has("iu") && obj.has("pu")
                    && obj.has("ci") && obj.has("cs") && obj.has("ru")
                    && obj.has("ot") && obj.has("oa") && obj.has("or")) {
                val configList = app.configList
                // A configuration is identified by its "iu" and "ti" values together. An entry
                // matching both counts as a duplicate, and the delete filter in onResume uses the
                // same pair.
                val isExistingConfig = configList.firstOrNull { it.optString("iu") == obj.optString("iu") && it.optString("ti") == obj.optString("ti") } != null
                if(isExistingConfig) {
                    Toast.makeText(app, ion_library_already_exist, Toast.LENGTH_SHORT).show()
                    // A duplicate still returns true, so the caller shows only the already-exists
                    // toast and not the wrong-file toast.
                    return true
                } else {
                    // Marks the entry as user-added. onResume shows the delete button only for
                    // entries with this flag.
                    obj.put("custom_profile", true)
                    // When the list was empty, the first imported entry also becomes the active
                    // configuration.
                    if(configList.isEmpty()) {
                        app.setConfiguration(obj)
                    }
                    // plus builds a new list with obj appended, and that new list is stored.
                    app.setConfigList(configList.plus(obj))
                    app.authState.update(null)
                    return true
                }
            }
        }
        return false
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * requestCode is not checked, so any RESULT_OK result is treated as a picked file. A single
     * Uri in data is preferred. Otherwise only the first clip item is imported, and a result with
     * neither is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            if(uri != null) {
                if(!importConfigFile(uri)) {
                    Toast.makeText(app, ion_library_wrong_config_file, Toast.LENGTH_LONG).show()
                }
            } else {
                val clipData = data?.clipData
                if(clipData != null && clipData.itemCount > 0) {
                    val clipUri = clipData.getItemAt(0).uri
                    if(!importConfigFile(clipUri)) {
                        Toast.makeText(app, ion_library_wrong_config_file, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as AuthApplication

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(ion_library_settings)
        // All three buttons are hidden when the application does not allow custom server lists, so
        // nothing can be added from this screen.
        findViewById<FloatingActionButton>(fabScan).visibility = if(app.allowsCustomServerList) VISIBLE else GONE
        findViewById<FloatingActionButton>(fabFile).visibility = if(app.allowsCustomServerList) VISIBLE else GONE
        findViewById<FloatingActionButton>(fabAdd).visibility = if(app.allowsCustomServerList) VISIBLE else GONE
        findViewById<FloatingActionButton>(fabScan).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@SettingsActivity, CodeReaderActivity::class.java))
                // Runs fabAdd's toggle handler so the button menu flips state after the scanner is
                // launched.
                findViewById<FloatingActionButton>(fabAdd).performClick()
            }
        })

        findViewById<FloatingActionButton>(fabFile).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val target = Intent(Intent.ACTION_GET_CONTENT)
                // Accepts any MIME type and only openable content. Whether the file is valid is
                // decided later by importConfigFile.
                target.type = "*/*"
                target.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                target.addCategory(Intent.CATEGORY_OPENABLE)
                val intent = Intent.createChooser(target, getText(ion_library_from_file_message))
                startActivityForResult(intent, 0)
                findViewById<FloatingActionButton>(fabAdd).performClick()
            }
        })

        findViewById<FloatingActionButton>(fabAdd).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The view's tag holds the menu state: "open" when expanded and null when
                // collapsed. Each click flips it, swaps the icon and moves the two buttons.
                if(v!!.tag != "open") {
                    v.tag = "open"
                    (v as? FloatingActionButton)?.setImageResource(ion_library_ic_action_close)
                    // A negative translation lifts the buttons above fabAdd. translation_scan and
                    // translation_file set how far each one moves, and translationY(0f) returns
                    // them to their resting place.
                    findViewById<FloatingActionButton>(fabScan).animate().translationY(-resources.getDimension(translation_scan))
                    findViewById<FloatingActionButton>(fabFile).animate().translationY(-resources.getDimension(translation_file))
                } else {
                    v.tag = null
                    (v as? FloatingActionButton)?.setImageResource(ion_library_ic_action_new)
                    findViewById<FloatingActionButton>(fabScan).animate().translationY(0f)
                    findViewById<FloatingActionButton>(fabFile).animate().translationY(0f)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Rows are rebuilt on every resume, after a picked file's result was imported. Old rows
        // are cleared first so entries are not duplicated.
        findViewById<LinearLayout>(layoutContainer).removeAllViews()
        for (obj:JSONObject in app.configList) {
            val layout = layoutInflater.inflate(ion_library_setting_item, findViewById<LinearLayout>(layoutContainer), false)

            layout.findViewById<TextView>(tvHostName).text = obj.optString("iu")
            layout.findViewById<TextView>(tvTenant).text = obj.optString("ti")

            // The row keeps its own JSONObject in its tag, so the click and delete handlers act on
            // the entry the row was built from.
            layout.tag = obj
            layout.setOnClickListener {
                app.setConfiguration(it.tag as JSONObject)
                // Reports success to the caller before closing, after the chosen entry has become
                // the active configuration.
                setResult(Activity.RESULT_OK)
                finish()
            }
            // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not
            // they can be deleted.
            layout.findViewById<View>(ivMore).visibility = if(obj.optBoolean("custom_profile", false)) VISIBLE else INVISIBLE
            layout.findViewById<View>(ivMore).setOnClickListener {
                val popup = PopupMenu(this, it)
                popup.inflate(ion_library_delete_menu)
                // The listener does not check which item was chosen, so any menu item runs the
                // delete.
                popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener {
                    val cfg = layout.tag as JSONObject
                    // Keeps every entry that differs in either iu or ti, so all entries matching
                    // this row's pair are removed.
                    app.setConfigList(app.configList.filter {
                        it.optString("iu") != cfg.optString("iu") || it.optString("ti") != cfg.optString("ti")
                    })
                    // Only this row's view is removed, without a full rebuild. The other rows stay
                    // as they are until the next onResume.
                    findViewById<LinearLayout>(layoutContainer).removeView(layout)
                    true
                })
                popup.show()
            }

            findViewById<LinearLayout>(layoutContainer).addView(layout)
        }
    }
}
