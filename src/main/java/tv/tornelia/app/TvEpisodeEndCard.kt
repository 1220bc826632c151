/*
 * A vertical card shown when an episode finishes. It holds a caption, the finished title, an
 * optional next-episode heading and note, and a row of Next, Replay and Back buttons. The Next
 * area starts hidden, and a later call to offerNext or metadataUnavailable fills it in once the
 * lookup resolves. Any key-down passing through the card, and any button click, sets a flag that
 * is never reset. While that flag is unset, offerNext may move focus from Replay to Next; callers
 * can read it through hasUserInteraction.
 */
package tv.tornelia.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

internal class TvEpisodeEndCard(
    context: Context,
    title: String,
    checkingNext: Boolean,
    onNext: (TvEpisodeTarget) -> Unit,
    onReplay: () -> Unit,
    onBack: () -> Unit
) : LinearLayout(context) {
    private val lime = Color.rgb(193, 241, 91)
    private val muted = Color.rgb(185, 191, 179)
    /**
     * Hidden until offerNext receives a non-null target; two lines at most, so long episode titles
     * end in an ellipsis.
     */
    private val nextHeading = label("", 24f, Color.WHITE).apply {
        typeface = Typeface.DEFAULT_BOLD
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        tag = "episode-end-target"
        visibility = View.GONE
    }
    /**
     * Visible with the checking message only when the caller says a lookup is in progress;
     * otherwise it stays empty and gone until offerNext or metadataUnavailable sets it.
     */
    private val nextNote = label(
        if (checkingNext) "Checking the next episode…" else "",
        15f,
        muted
    ).apply {
        tag = "episode-end-note"
        visibility = if (checkingNext) View.VISIBLE else View.GONE
    }
    /**
     * The click reads target at click time, so onNext gets whatever offerNext stored last; while
     * target is null the click does nothing.
     */
    private val next = action("Next episode", "episode-end-next") {
        target?.let(onNext)
    }.apply { visibility = View.GONE }
    private val replay = action("Replay", "episode-end-replay", onReplay)
    private val back = action("Back to browse", "episode-end-back", onBack)
    private var target: TvEpisodeTarget? = null
    /**
     * Set by key-downs and button clicks; once true it stops offerNext from taking focus away from
     * the user.
     */
    private var interacted = false

    init {
        tag = "episode-end-card"
        orientation = VERTICAL
        setPadding(dp(42), dp(36), dp(42), dp(32))
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(195, 9, 13, 9), Color.rgb(13, 18, 13))
        ).apply {
            cornerRadius = dp(18).toFloat()
            setStroke(dp(1), Color.rgb(56, 65, 51))
        }

        addView(label("FINISHED WATCHING", 12f, lime).apply { letterSpacing = .14f })
        addView(
            label(title, 28f, Color.WHITE).apply {
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
                bottomMargin = dp(22)
            }
        )

        addView(nextHeading)
        addView(nextNote, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6)
        })
        // The row is 56dp tall so the 48dp buttons have room for the focused stroke.
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(next)
                addView(replay)
                addView(back)
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(56)).apply {
                topMargin = dp(20)
            }
        )
    }

    /**
     * Replay gets first focus because Next stays hidden until a target arrives.
     */
    fun focusInitial() {
        replay.requestFocus()
    }

    /**
     * Goes through the click listener, so it also marks the card as interacted with before calling
     * onReplay.
     */
    fun replayPlayback() {
        replay.performClick()
    }

    fun hasUserInteraction(): Boolean = interacted

    /**
     * For example, a target with season 2, episode 5, titled Pilot, shows the heading "S2 · E5 ·
     * Pilot" and the series title as the note. A null value hides Next and shows the caught-up
     * note instead.
     */
    fun offerNext(value: TvEpisodeTarget?) {
        target = value
        next.visibility = if (value == null) View.GONE else View.VISIBLE
        nextHeading.visibility = if (value == null) View.GONE else View.VISIBLE
        nextHeading.text = value?.let {
            "S${it.episode.season} · E${it.episode.number} · ${it.episode.title}"
        }.orEmpty()
        next.contentDescription = value?.let {
            "Next episode. ${it.title.title}. Season ${it.episode.season}, episode ${it.episode.number}. ${it.episode.title}"
        }
        nextNote.text = when {
            value == null -> "You're all caught up with available episodes."
            else -> value.title.title
        }
        nextNote.visibility = View.VISIBLE
        // Focus moves only if the user has not pressed anything yet and Replay still holds it, so
        // an early D-pad move is never overridden.
        if (!interacted && value != null && replay.hasFocus()) next.requestFocus()
    }

    /**
     * Clears target so a stale Next cannot fire. Unlike offerNext(null), it leaves focus alone and
     * shows a failure message rather than the caught-up one.
     */
    fun metadataUnavailable() {
        target = null
        next.visibility = View.GONE
        nextHeading.visibility = View.GONE
        nextNote.text = "Couldn't check the next episode. You can continue from the series page."
        nextNote.visibility = View.VISIBLE
    }

    /**
     * Key events pass through this parent before reaching the focused button, so every D-pad press
     * counts as interaction; the super result keeps normal handling unchanged.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) interacted = true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Minimum sizes are zeroed so each button is as wide as its text plus 20dp of side padding,
     * with a fixed 48dp height.
     */
    private fun action(text: String, testTag: String, callback: () -> Unit): Button =
        Button(context).apply {
            id = View.generateViewId()
            tag = testTag
            this.text = text
            textSize = 16f
            isAllCaps = false
            isFocusable = true
            isFocusableInTouchMode = true
            minimumWidth = 0
            minWidth = 0
            minimumHeight = 0
            minHeight = 0
            setTextColor(Color.WHITE)
            setPadding(dp(20), 0, dp(20), 0)
            // StateListDrawable uses the first state that matches, so the focused style must come
            // before the empty catch-all state.
            background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    GradientDrawable().apply {
                        setColor(Color.rgb(54, 70, 35))
                        cornerRadius = dp(8).toFloat()
                        setStroke(dp(2), lime)
                    }
                )
                addState(
                    intArrayOf(),
                    GradientDrawable().apply {
                        setColor(Color.rgb(32, 39, 30))
                        cornerRadius = dp(8).toFloat()
                    }
                )
            }
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)).apply {
                rightMargin = dp(12)
            }
            setOnClickListener {
                interacted = true
                callback()
            }
        }

    private fun label(text: String, size: Float, color: Int): TextView =
        TextView(context).apply {
            this.text = text
            textSize = size
            setTextColor(color)
        }

    /**
     * The result is truncated toward zero; at density 1.5, dp(18) gives 27 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
