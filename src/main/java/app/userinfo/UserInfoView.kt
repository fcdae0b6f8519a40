/*
 * Builds a profile screen by inflating its layout into itself and binding the child views, then
 * fills that layout through the UserInfoView2 methods a caller invokes: the header (avatar, name,
 * rating), two optional links, four optional profile buttons, the top bar, two loading indicators
 * and error snackbars. Each show method rewrites its part of the screen and replaces that part's
 * click listener, so calling it again swaps in the new data and callback. Every listener goes
 * through a companion function that drops the clicked View and only invokes the callback it was
 * given.
 */
package app.userinfo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ui.user_info.views.LinkToProfilePart
import com.zenrenix.obsavan.ui.user_info.views.ProfileButton
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

class UserInfoView(context: Context) : BaseCustomView(context), UserInfoView2 {

  /**
   * The snackbar last shown by showError, kept so the next error can dismiss it and its action
   * button can close it; null until the first error.
   */
  private var snackbar: Snackbar? = null

  lateinit var rootLayout: ConstraintLayout
  lateinit var profileImageView: ImageView
  lateinit var clientNameTextView: TextView
  lateinit var clientRatingTextView: TextView
  lateinit var profileClickableView: View
  lateinit var profileEditImageView: ImageView
  lateinit var balanceLink: LinkToProfilePart
  lateinit var tripsProfileButton: ProfileButton
  lateinit var bonusesProfileButton: ProfileButton
  lateinit var inviteProfileButton: ProfileButton
  lateinit var friendsBonusesProfileButton: ProfileButton
  lateinit var bonusLink: LinkToProfilePart
  lateinit var whiteFlap: View
  lateinit var loadInProgress: ProgressBar

  init {
    // The lateinit fields are assigned here during construction, so they can be used as soon as
    // the constructor returns.
    initViews()
  }

  /**
   * Builds the top bar's action icon from one drawable tinted with the accent colour and its
   * darker variant; used only by setTopBar.
   */
  private fun getActionIcon(): Drawable? {
    return BitmapUtils.getTintedStateDrawable(
      context,
      R.drawable.ic_profile_more, R.color.accent, R.color.accent_darken
    )
  }

  private fun initViews() {
    val inflater = LayoutInflater.from(context)
    // With attachToRoot set to true the layout's views become children of this view, which is what
    // lets findViewById on this view reach them.
    inflater.inflate(R.layout.layout_user_info_view, this, true)

    // Has to follow the inflate, because before it none of the ids bindViews looks up exist under
    // this view.
    bindViews()
  }

  private fun bindViews() {
    rootLayout = findViewById(R.id.root_view)
    profileImageView = findViewById(R.id.menu_header_icon)
    clientNameTextView = findViewById(R.id.menu_header_icon_need_auth)
    clientRatingTextView = findViewById(R.id.menu_header_user_rating)
    profileClickableView = findViewById(R.id.rounded_corners_background)
    profileEditImageView = findViewById(R.id.profile_edit_icon)
    balanceLink = findViewById(R.id.detail_link)
    tripsProfileButton = findViewById(R.id.trips)
    bonusesProfileButton = findViewById(R.id.bonuses)
    inviteProfileButton = findViewById(R.id.invites)
    friendsBonusesProfileButton = findViewById(R.id.friends_bonuses)
    bonusLink = findViewById(R.id.promo_info_link)
    whiteFlap = findViewById(R.id.white_flap)
    loadInProgress = findViewById(R.id.load_progress)
  }

  /**
   * Sets the balance link and the bonus link independently, so any of the four combinations of the
   * two flags is valid.
   */
  override fun showSaveDialog(
    showBalance: Boolean,
    showBonus: Boolean,
    balanceClickHandler: () -> Unit,
    bonusClickHandler: () -> Unit
  ) {
    if (showBalance) {
      balanceLink.text = resources.getString(R.string.profile_option_balance_link)
      balanceLink.image = BitmapUtils.getDrawable(context, R.drawable.ic_profile_link)
      balanceLink.showAlert()
      balanceLink.setOnClickListener { view -> onBalanceClicked(balanceClickHandler, view) }
      balanceLink.setVisibility(View.VISIBLE)
    } else {
      // The hidden branch clears the text and removes the listener, so a link hidden by a later
      // call keeps no handler from an earlier one.
      balanceLink.text = null
      balanceLink.showAlert()
      balanceLink.setOnClickListener(null)
      balanceLink.setVisibility(View.GONE)
    }

    if (showBonus) {
      bonusLink.text = resources.getString(R.string.profile_option_promo_link)
      bonusLink.image = BitmapUtils.getDrawable(context, R.drawable.ic_bonus_conditions)
      bonusLink.showAlert()
      bonusLink.setOnClickListener { view -> onBonusLinkClicked(bonusClickHandler, view) }
      bonusLink.setVisibility(View.VISIBLE)
    } else {
      bonusLink.text = null
      bonusLink.showAlert()
      bonusLink.setOnClickListener(null)
      bonusLink.setVisibility(View.GONE)
    }
  }

  override fun showImageDialog(
    bitmap: Bitmap?,
    name: String,
    rating: String?,
    smileRating: Boolean,
    clickHandler: () -> Unit
  ) {
    // The whole header is clickable whatever data arrives, and each call replaces the previous
    // handler.
    profileClickableView.setOnClickListener { onProfileClicked(clickHandler, it) }
    // An empty name hides the name line instead of leaving a blank gap in the header.
    if (name.isNotEmpty()) {
      clientNameTextView.text = name
      clientNameTextView.visibility = View.VISIBLE
    } else {
      clientNameTextView.text = null
      clientNameTextView.visibility = View.GONE
    }
    // A null or empty rating hides the line and also removes its icon, so no star or smile is left
    // over from an earlier call.
    if (rating.isNullOrEmpty()) {
      clientRatingTextView.text = null
      clientRatingTextView.visibility = View.GONE
      clientRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
        null,
        null,
        null,
        null
      )
    } else {
      // setup rating
      clientRatingTextView.text = rating
      clientRatingTextView.visibility = View.VISIBLE
      // The star is the default: smileRating false with rating "4.9" shows the star before "4.9",
      // true shows the smile icon instead.
      val embedImage = if (!smileRating) {
        BitmapUtils.getDrawable(context, R.drawable.ic_small_star)
      } else {
        BitmapUtils.getDrawable(context, R.drawable.ic_smile_profile)
      }
      // The relative form puts the icon at the start edge, which is the right side in
      // right-to-left layouts.
      clientRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(embedImage, null, null, null)
    }
    if (bitmap != null) {
      // Padding is reset to zero because the same view may still hold the placeholder padding from
      // an earlier call without a bitmap.
      profileImageView.setPadding(0, 0, 0, 0)
      profileImageView.scaleType = ImageView.ScaleType.FIT_CENTER
      profileImageView.setImageBitmap(bitmap)
    } else {
      // The dimension is in pixels and toInt truncates it, so 10.8px of padding becomes 10.
      val padding = resources.getDimension(R.dimen.menu_header_icon_padding)
        .toInt()
      profileImageView.setPadding(padding, padding, padding, padding)
      val placeholder = BitmapUtils.getDrawable(context, R.drawable.ic_profile_default)
      profileImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
      profileImageView.setImageDrawable(placeholder)
    }

    // Runs after both avatar branches, so the edit icon is visible whenever the header has been
    // filled.
    showEditIcon()
  }

  private fun showEditIcon() {
    val icon = BitmapUtils.getDrawable(context, R.drawable.ic_profile_edit)
    profileEditImageView.setImageDrawable(icon)
    profileEditImageView.visibility = View.VISIBLE
  }

  /**
   * Drives the trips button; the hidden branch only changes visibility, so title, icon, value and
   * listener stay as set before.
   */
  override fun showPhotoDialog(
    showDialog: Boolean,
    title: String,
    icon: Drawable,
    value: String,
    callback: (() -> Unit)?
  ) {
    if (showDialog) {
      tripsProfileButton.visibility = View.VISIBLE
      tripsProfileButton.title = title
      tripsProfileButton.image = icon
      tripsProfileButton.value = value
      tripsProfileButton.setOnClickListener { view -> onTripsClicked(callback, view) }
      tripsProfileButton.showAlert()
    } else {
      tripsProfileButton.visibility = View.GONE
    }
  }

  /**
   * Same pattern as showPhotoDialog, applied to the bonuses button.
   */
  override fun showCameraDialog(
    showDialog: Boolean,
    title: String,
    icon: Drawable,
    value: String,
    callback: (() -> Unit)?
  ) {
    if (showDialog) {
      bonusesProfileButton.visibility = View.VISIBLE
      bonusesProfileButton.title = title
      bonusesProfileButton.image = icon
      bonusesProfileButton.value = value
      bonusesProfileButton.setOnClickListener { view -> onBonusesClicked(callback, view) }
      bonusesProfileButton.showAlert()
    } else {
      bonusesProfileButton.visibility = View.GONE
    }
  }

  /**
   * Same pattern, applied to the friends bonuses button.
   */
  override fun showGalleryDialog(
    showDialog: Boolean,
    title: String,
    icon: Drawable,
    value: String,
    callback: (() -> Unit)?
  ) {
    if (showDialog) {
      friendsBonusesProfileButton.visibility = View.VISIBLE
      friendsBonusesProfileButton.title = title
      friendsBonusesProfileButton.image = icon
      friendsBonusesProfileButton.value = value
      friendsBonusesProfileButton.setOnClickListener { onFriendsBonusesClicked(callback, it) }
      friendsBonusesProfileButton.showAlert()
    } else {
      friendsBonusesProfileButton.visibility = View.GONE
    }
  }

  /**
   * Same pattern, applied to the invite button.
   */
  override fun showAvatarDialog(
    showDialog: Boolean,
    title: String,
    icon: Drawable,
    value: String,
    callback: (() -> Unit)?
  ) {
    if (showDialog) {
      inviteProfileButton.visibility = View.VISIBLE
      inviteProfileButton.title = title
      inviteProfileButton.image = icon
      inviteProfileButton.value = value
      inviteProfileButton.setOnClickListener { onInviteClicked(callback, it) }
      inviteProfileButton.showAlert()
    } else {
      inviteProfileButton.visibility = View.GONE
    }
  }

  /**
   * Configures a top bar that belongs to another view: title shown, back button handled here,
   * white backgrounds, and the action button fed by actionCallback.
   */
  override fun setTopBar(
    topBarView: TopBarView,
    clickHandler: Callback?,
    actionCallback: TopBarView.ActionCallback?
  ) {
    topBarView.setShouldShowTitle(true)
    topBarView.setBackButtonFlags(true, false)
    topBarView.configureTitleView()
    topBarView.setBackgroundType(ButtonStyle.WHITE)
    topBarView.setBackBackgroundType(ButtonStyle.WHITE)
    topBarView.backButton.setOnClickListener { onBackClicked(clickHandler, it) }
    // The title string is read through the top bar's own resources rather than this view's.
    topBarView.title = topBarView.resources.getString(R.string.activity_auth_title_profile)
    topBarView.setActionButton(getActionIcon(), actionCallback)
    topBarView.showAlert()
  }

  override fun setSaveEnabled(enabled: Boolean) {
    // true shows the progress bar and false removes it from layout.
    loadInProgress.visibility = if (enabled) View.VISIBLE else View.GONE
  }

  override fun showAlert() {

  }

  /**
   * Only one error snackbar stays on screen: a visible one is dismissed before the new one is
   * created and stored.
   */
  override fun showError(text: String) {
    val snackbar = this.snackbar
    if (snackbar != null && snackbar.isShown) {
      snackbar.dismiss()
    }
    // The new snackbar is saved in the field before it is shown, so its action handler can find it
    // later.
    this.snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).also {
      it.setAction(R.string.app_error_dialog_btn) { onSnackbarActionClicked(it) }
      it.show()
    }
  }

  private fun onSnackbarActionClicked(view: View) {
    // By the time the action can be tapped, showError has already stored the snackbar that owns
    // it.
    snackbar!!.dismiss()
  }

  override fun setCommonLoadProgress(enabled: Boolean) {
    // The white flap covers the content while enabled is true and is gone otherwise.
    whiteFlap.visibility = if (enabled) View.VISIBLE else View.GONE
  }

  /**
   * Each handler ignores the clicked View and forwards to its callback; with a nullable callback,
   * a click on a button given null does nothing.
   */
  companion object {

    private fun onBackClicked(callback: Callback?, view: View) {
      callback?.call()
    }

    private fun onProfileClicked(clickHandler: () -> Unit, view: View) {
      clickHandler.invoke()
    }

    private fun onTripsClicked(callback: (() -> Unit)?, view: View) {
      callback?.invoke()
    }

    private fun onBonusesClicked(callback: (() -> Unit)?, view: View) {
      callback?.invoke()
    }

    private fun onInviteClicked(callback: (() -> Unit)?, view: View) {
      callback?.invoke()
    }

    private fun onFriendsBonusesClicked(callback: (() -> Unit)?, view: View) {
      callback?.invoke()
    }

    private fun onBalanceClicked(balanceClickHandler: () -> Unit, view: View) {
      balanceClickHandler.invoke()
    }

    private fun onBonusLinkClicked(bonusClickHandler: () -> Unit, view: View) {
      bonusClickHandler.invoke()
    }
  }
}
