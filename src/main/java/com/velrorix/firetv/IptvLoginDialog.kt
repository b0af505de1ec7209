/*
 * Builds a modal dialog, entirely in code, for picking, deleting or adding IPTV source profiles.
 * Each saved profile gets a row with a select button and a delete button. Two tab buttons switch
 * between an Xtream form and an M3U URL form. Both forms sit in the layout at all times, and
 * `switchMode` only toggles which one is visible. Every action dismisses the dialog before calling
 * one of the constructor callbacks, so storing and loading profiles is left to the caller.
 */
package com.velrorix.firetv

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.UUID

/**
 * The three callbacks are only invoked after `dismiss()`, so the caller handles anything that
 * happens after a choice. `existingProfiles` is read once, when the layout is built, and is never
 * changed here.
 */
class IptvLoginDialog(
    context: Context,
    private val existingProfiles: List<IptvProfile>,
    private val activeProfileId: String?,
    private val onSelectProfile: (IptvProfile) -> Unit,
    private val onSaveNewProfile: (IptvProfile) -> Unit,
    private val onDeleteProfile: (IptvProfile) -> Unit
) : Dialog(context) {

    /**
     * Screen density is cached once and used by `dp()` for every pixel size in the dialog.
     */
    private val density = context.resources.displayMetrics.density
    /**
     * This decides which set of fields `attemptSave` reads. It is changed only through
     * `switchMode`, which keeps it in step with the visible section.
     */
    private var selectedMode = IptvSourceType.XTREAM

    // Inputs
    private lateinit var inputName: EditText
    private lateinit var inputM3uUrl: EditText
    private lateinit var inputServer: EditText
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText

    // Tabs and Panes
    private lateinit var tabXtream: Button
    private lateinit var tabM3u: Button
    private lateinit var xtreamSection: LinearLayout
    private lateinit var m3uSection: LinearLayout

    /**
     * `requestWindowFeature` has to run before `setContentView`. `buildRoot()` also has to run
     * before `switchMode`, because it assigns the lateinit sections and tabs that `switchMode`
     * touches.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(buildRoot())
        
        // The width is 92% of the screen, capped at 660dp. At 1920px and density 1.5, this
        // compares 1766 with 990 and uses 990. At 1080px and density 3, it compares 993 with 1980
        // and uses 993.
        val windowWidth = (context.resources.displayMetrics.widthPixels * 0.92f).toInt()
        val targetWidth = minOf(windowWidth, dp(660))
        window?.apply {
            // A transparent window background lets the rounded, stroked `GradientDrawable` of the
            // main layout show as the dialog's visible edge.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(targetWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }
        
        // Default to Xtream mode
        switchMode(IptvSourceType.XTREAM)
    }

    /**
     * Child views are added in top-to-bottom order: header, saved profiles, tabs, name, M3U
     * section, Xtream section, actions. The whole column is wrapped in a `ScrollView` so tall
     * content stays reachable on short screens.
     */
    private fun buildRoot(): View {
        val scrollView = ScrollView(context).apply {
            isFillViewport = true
        }
        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(20))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0F172A")) // Slate 900
                cornerRadius = dp(16).toFloat()
                setStroke(dp(2), Color.parseColor("#334155"))
            }
        }
        scrollView.addView(mainLayout)

        // Dialog Header
        mainLayout.addView(TextView(context).apply {
            text = "IPTV Playlist & Login Manager"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
            typeface = Typeface.DEFAULT_BOLD
        })
        
        mainLayout.addView(TextView(context).apply {
            text = "Add an M3U link or Xtream login details (saved locally on your device)"
            setTextColor(Color.parseColor("#94A3B8"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(0, dp(4), 0, dp(12))
        })

        // List of existing profiles for quick swap/delete
        if (existingProfiles.isNotEmpty()) {
            mainLayout.addView(TextView(context).apply {
                text = "Saved Playlists"
                setTextColor(Color.parseColor("#CBD5E1"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 0, 0, dp(6))
            })

            existingProfiles.forEach { profile ->
                val isActive = profile.id == activeProfileId
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 0, 0, dp(8))
                }
                
                // For example, an active M3U profile named "Sports" gets the label "▶ Sports
                // (Active) • M3U". Every type other than `M3U_URL` is tagged "Login".
                val profileTitle = if (isActive) "▶ ${profile.name} (Active)" else profile.name
                val typeTag = if (profile.type == IptvSourceType.M3U_URL) "M3U" else "Login"
                
                val selectBtn = createButton("${profileTitle} • ${typeTag}", if (isActive) "#1E3A8A" else "#1E293B", "#2563EB") {
                    dismiss()
                    onSelectProfile(profile)
                }
                
                val deleteBtn = createButton("Delete", "#3F1D2B", "#DC2626") {
                    dismiss()
                    onDeleteProfile(profile)
                }

                // The select button has weight 1 with zero width, so it takes whatever space is
                // left after the fixed 86dp delete button and the 8dp margin.
                val lpSelect = LinearLayout.LayoutParams(0, dp(42), 1f).apply { setMarginEnd(dp(8)) }
                val lpDelete = LinearLayout.LayoutParams(dp(86), dp(42))
                row.addView(selectBtn, lpSelect)
                row.addView(deleteBtn, lpDelete)
                mainLayout.addView(row)
            }
        }

        // Tabs
        val tabRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(8), 0, dp(12))
        }
        // These starting colours match what `switchMode(XTREAM)` applies. `init` calls
        // `switchMode` anyway, which replaces both backgrounds.
        tabXtream = createButton("Xtream Login", "#1D4ED8", "#2563EB") {
            switchMode(IptvSourceType.XTREAM)
        }
        tabM3u = createButton("M3U Playlist URL", "#1E293B", "#0284C7") {
            switchMode(IptvSourceType.M3U_URL)
        }
        val lpTab = LinearLayout.LayoutParams(0, dp(44), 1f).apply { setMarginEnd(dp(8)) }
        tabRow.addView(tabXtream, lpTab)
        tabRow.addView(tabM3u, LinearLayout.LayoutParams(0, dp(44), 1f))
        mainLayout.addView(tabRow)

        // Shared Profile Name Input
        inputName = createInput("Playlist Name (e.g. My IPTV)", InputType.TYPE_CLASS_TEXT).apply {
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) }
            mainLayout.addView(this, lp)
        }

        // M3U Inputs
        m3uSection = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        inputM3uUrl = createInput("http://server.com/get.php?username=...&type=m3u_plus", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        m3uSection.addView(createInputWithPaste(inputM3uUrl))
        mainLayout.addView(m3uSection)

        // Xtream Inputs
        xtreamSection = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        inputServer = createInput("Server URL (e.g. http://iptv.example.com:8080)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        inputUser = createInput("Username", InputType.TYPE_CLASS_TEXT)
        inputPass = createInput("Password", InputType.TYPE_CLASS_TEXT)
        xtreamSection.addView(createInputWithPaste(inputServer))
        xtreamSection.addView(createInputWithPaste(inputUser))
        xtreamSection.addView(createInputWithPaste(inputPass))
        mainLayout.addView(xtreamSection)

        // Dialog Actions
        val actionRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(10), 0, 0)
        }
        val saveBtn = createButton("Save & Load", "#16A34A", "#22C55E") {
            attemptSave()
        }
        val cancelBtn = createButton("Cancel", "#1E293B", "#475569") {
            dismiss()
        }
        val lpSave = LinearLayout.LayoutParams(0, dp(46), 1f).apply { setMarginEnd(dp(10)) }
        actionRow.addView(saveBtn, lpSave)
        actionRow.addView(cancelBtn, LinearLayout.LayoutParams(0, dp(46), 1f))
        mainLayout.addView(actionRow)

        return scrollView
    }

    /**
     * The selected tab gets the blue pair of colours and the other tab gets the dark pair. New
     * `StateListDrawable`s are created on every switch, and text typed into the hidden section is
     * kept.
     */
    private fun switchMode(mode: IptvSourceType) {
        selectedMode = mode
        if (mode == IptvSourceType.XTREAM) {
            xtreamSection.visibility = View.VISIBLE
            m3uSection.visibility = View.GONE
            tabXtream.background = createButtonBg("#1D4ED8", "#2563EB")
            tabM3u.background = createButtonBg("#1E293B", "#0284C7")
        } else {
            xtreamSection.visibility = View.GONE
            m3uSection.visibility = View.VISIBLE
            tabXtream.background = createButtonBg("#1E293B", "#0284C7")
            tabM3u.background = createButtonBg("#1D4ED8", "#2563EB")
        }
    }

    /**
     * The field gets weight 1 and fills the row beside a fixed 78x46dp Paste button. The row is
     * wrapped in a vertical layout because the callers add the result without layout params, so
     * the 10dp bottom margin must live on the inner row.
     */
    private fun createInputWithPaste(editText: EditText): LinearLayout {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        
        val pasteBtn = createButton("Paste", "#1E293B", "#0284C7") {
            pasteInto(editText)
        }

        val lpEdit = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMarginEnd(dp(8)) }
        container.addView(editText, lpEdit)
        container.addView(pasteBtn, LinearLayout.LayoutParams(dp(78), dp(46)))
        
        val wrapper = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        val lpContainer = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) }
        wrapper.addView(container, lpContainer)
        return wrapper
    }

    /**
     * Only the first clip item is used. `coerceToText` turns non-text items, such as URIs, into
     * text. Existing text is replaced and the cursor goes to the end. A missing clipboard, no
     * items, or text that is blank after trimming all lead to the same "Clipboard is empty" toast.
     */
    private fun pasteInto(target: EditText) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = clipboard?.primaryClip
        if (clip != null && clip.itemCount > 0) {
            val text = clip.getItemAt(0)?.coerceToText(context)?.toString()?.trim() ?: ""
            if (text.isNotEmpty()) {
                target.setText(text)
                target.setSelection(text.length)
                target.requestFocus()
                return
            }
        }
        Toast.makeText(context, "Clipboard is empty", Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the fields of the current mode are read, so values left in the hidden section are
     * ignored. A failed check shows a toast and returns without dismissing, so the user can
     * correct the input. Each successful save creates a new random UUID, so saving the same
     * details twice produces two separate profiles.
     */
    private fun attemptSave() {
        val name = inputName.text?.toString()?.trim() ?: ""
        
        if (selectedMode == IptvSourceType.M3U_URL) {
            val url = inputM3uUrl.text?.toString()?.trim() ?: ""
            if (url.isEmpty()) {
                Toast.makeText(context, "Enter an M3U playlist URL", Toast.LENGTH_SHORT).show()
                return
            }
            // The profile stores the result of `IptvRepository.normalizeUrl`, not the raw text the
            // user typed.
            val normalizedUrl = IptvRepository.normalizeUrl(url, "http")
            val newProfile = IptvProfile(
                id = UUID.randomUUID().toString(),
                name = if (name.isBlank()) "M3U Playlist" else name,
                type = IptvSourceType.M3U_URL,
                m3uUrl = normalizedUrl
            )
            dismiss()
            onSaveNewProfile(newProfile)
        } else {
            val server = inputServer.text?.toString()?.trim() ?: ""
            val user = inputUser.text?.toString()?.trim() ?: ""
            val pass = inputPass.text?.toString()?.trim() ?: ""
            
            // The values are trimmed first, so a field holding only spaces counts as empty and
            // blocks the save.
            if (server.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(context, "Enter Server URL, Username, and Password", Toast.LENGTH_SHORT).show()
                return
            }
            val normalizedServer = IptvRepository.normalizeServerBase(server)
            val newProfile = IptvProfile(
                id = UUID.randomUUID().toString(),
                name = if (name.isBlank()) "Xtream ($user)" else name,
                type = IptvSourceType.XTREAM,
                serverUrl = normalizedServer,
                username = user,
                password = pass
            )
            dismiss()
            onSaveNewProfile(newProfile)
        }
    }

    /**
     * Each field is single-line and focusable in touch mode, so it can take focus from D-pad
     * navigation and from touch. Its background stroke changes while it has focus.
     */
    private fun createInput(hintText: String, typeFlags: Int): EditText {
        return EditText(context).apply {
            hint = hintText
            setHintTextColor(Color.parseColor("#64748B"))
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setSingleLine(true)
            inputType = typeFlags
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding(dp(14), dp(12), dp(14), dp(12))
            background = createInputBg()
        }
    }

    /**
     * Buttons are explicitly focusable so a remote can move between them. `isAllCaps = false`
     * keeps labels in the case they were given.
     */
    private fun createButton(label: String, normalHex: String, focusedHex: String, onClick: () -> Unit): Button {
        return Button(context).apply {
            text = label
            isAllCaps = false
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            typeface = Typeface.DEFAULT_BOLD
            isFocusable = true
            background = createButtonBg(normalHex, focusedHex)
            setOnClickListener { onClick() }
        }
    }

    /**
     * A `StateListDrawable` uses the first state that matches, so the empty-array default must be
     * added last. Otherwise the focused outline would never appear.
     */
    private fun createInputBg(): StateListDrawable {
        val focused = GradientDrawable().apply {
            setColor(Color.parseColor("#020617"))
            cornerRadius = dp(8).toFloat()
            setStroke(dp(2), Color.parseColor("#38BDF8")) // Sky 400
        }
        val normal = GradientDrawable().apply {
            setColor(Color.parseColor("#020617"))
            cornerRadius = dp(8).toFloat()
            setStroke(dp(1), Color.parseColor("#475569")) // Slate 600
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(), normal)
        }
    }

    /**
     * The pressed state reuses the focused drawable, so touch and D-pad focus show the same
     * highlight: the focused colour with a 2dp white stroke.
     */
    private fun createButtonBg(normalHex: String, focusedHex: String): StateListDrawable {
        val focused = GradientDrawable().apply {
            setColor(Color.parseColor(focusedHex))
            cornerRadius = dp(8).toFloat()
            setStroke(dp(2), Color.WHITE)
        }
        val normal = GradientDrawable().apply {
            setColor(Color.parseColor(normalHex))
            cornerRadius = dp(8).toFloat()
            setStroke(dp(1), Color.parseColor("#475569"))
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(android.R.attr.state_pressed), focused)
            addState(intArrayOf(), normal)
        }
    }

    /**
     * The conversion truncates toward zero. At density 1.5, `dp(7)` is 10.5, which becomes 10.
     */
    private fun dp(v: Int): Int = (v * density).toInt()
}
