/*
 * Shows the detail card for one crew type: its name, image, current and minimum prices,
 * tariff-kind notice, car list and a text or HTML tariff description, all inside a scroll view.
 * Every section reads the inherited crewType and the shared singletons (OrderFacade,
 * PaymentManager, JaldaToRepository and others), so a refresh must run after crewType has been
 * set. showAlert drives a full refresh only while the view is attached, and the attached flag also
 * gates the scroll-state reports sent to the CrewGroupListener. Taps on the tariff notice and on
 * the more link are forwarded to a TariffClickListener or open TariffsActivity.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import app.ui.base.CrewGroupPagerView.CrewGroupListener;
import app.ui.base.CrewTypeAwareView;
import app.vtm.selection.VtmCityManager;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.ui.tariffs.TariffsActivity;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.utils.UrlOpener;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import config.AuthManager;

import company.cache.TaxiCompanyRepository;

import jaldato.JaldaToRepository;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;
import androidx.core.content.ContextCompat;

public class CrewGroupDetailCommonInfoView extends CrewTypeAwareView {
	/**
	 * Returning true marks the long press as handled, so the WebView's own long-press handling
	 * does not run.
	 */
	private static boolean consumeLongClick(View view) {
		return true;
	}

	public final boolean initialized = false;

	public TextView crewGroupName;
	public TextView currentPrice;
	public TextView minPrice;
	public TextView tariffCars;
	public TextView tariffIncMsg;
	public TextView tariffIncComment;
	public TextView priceWithDiscount;
	public TextView tariffDesc;
	public WebView tariffHtmlDesc;
	public ProgressBar pageLoadBar;
	public TextView tariffIncMore;
	public ImageView tariffIncMoreIcon;
	public ImageView incImageView;
	public View contentBackground;
	public ImageView infoImageView;

	/**
	 * A ConstraintLayout Group, so a single visibility call shows or hides all of its member views
	 * of the tariff-kind block together.
	 */
	public Group tariffIncGroup;

	public ImageView crewTypeImage;
	public NestedScrollView crewGroupScroll;
	/**
	 * Called 250 ms after a tap on tariffChangeClickable, and only if it is still non-null when
	 * the tap happens.
	 */
	@Nullable
	public TariffClickListener tariffClickListener;
	/**
	 * True between onAttachedToWindow and onDetachedFromWindow. It gates both showAlert and the
	 * scroll reports.
	 */
	public boolean attached;
	@Nullable
	public CrewGroupListener listener;
	/**
	 * Shown at the start of updateImage and hidden by the Glide callbacks or by the no-image
	 * branch.
	 */
	public ProgressBar imageLoadWaitBar;
	/**
	 * Made clickable and enabled only when getTariffComment returns non-null; see
	 * updateTariffKindVisibility.
	 */
	public View tariffChangeClickable;

	/**
	 * Inflation and binding happen here, so the view fields are assigned before any update method
	 * can run.
	 */
	public CrewGroupDetailCommonInfoView(Context context) {
		super(context);
		setUpViews();
	}

	private void setUpViews() {
		// attachToRoot is true, so the layout becomes a child of this view and the findViewById
		// calls in bindViews can reach its views.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_group_detail_common_info_view, this, true);

		// Binding must come first, because the scroll listener and disableOverScroll both use
		// crewGroupScroll.
		bindViews();
		setUpScrollListener();
		disableOverScroll(crewGroupScroll);
	}

	private void bindViews() {
		crewGroupName = findViewById(R.id.crew_group_name);
		currentPrice = findViewById(R.id.current_price);
		minPrice = findViewById(R.id.min_price);
		priceWithDiscount = findViewById(R.id.price_with_discount);
		crewTypeImage = findViewById(R.id.crew_type_image);
		tariffCars = findViewById(R.id.tariff_cars);
		tariffChangeClickable = findViewById(R.id.tariff_change_clickable);
		tariffDesc = findViewById(R.id.tariff_desc);
		incImageView = findViewById(R.id.inc_image_view);
		tariffIncMsg = findViewById(R.id.tariff_inc_msg);
		tariffIncComment = findViewById(R.id.tariff_inc_comment);
		crewGroupScroll = findViewById(R.id.crew_group_scroll);
		tariffHtmlDesc = findViewById(R.id.tariff_html_desc);
		tariffIncMore = findViewById(R.id.tariff_inc_more);
		tariffIncMoreIcon = findViewById(R.id.tariff_inc_more_icon);
		imageLoadWaitBar = findViewById(R.id.image_load_wait_bar);
		pageLoadBar = findViewById(R.id.page_load_bar);
		tariffIncGroup = findViewById(R.id.tariff_inc_group);
		contentBackground = findViewById(R.id.content_background);
		infoImageView = findViewById(R.id.info_image_view);
	}

	/**
	 * Runs again on every updateTariffDescription call that finds HTML. Each call reapplies the
	 * settings and reloads the page from crewType.
	 */
	public final void setUpWebView() {
		tariffHtmlDesc.getSettings().setJavaScriptEnabled(true);
		tariffHtmlDesc.getSettings().setDomStorageEnabled(true);
		tariffHtmlDesc.getSettings().setBuiltInZoomControls(true);
		tariffHtmlDesc.getSettings().setDisplayZoomControls(false);
		tariffHtmlDesc.getSettings().setUseWideViewPort(true);
		// The page is built from a string, and the cache is bypassed for anything it loads.
		tariffHtmlDesc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// A scale of 0 leaves the initial zoom to the WebView default, which works together with
		// the wide viewport setting.
		tariffHtmlDesc.setInitialScale(0);
		tariffHtmlDesc.setWebChromeClient(new WebChromeClient());
		tariffHtmlDesc.setWebViewClient(UrlOpener.createWebViewClient(pageLoadBar, getContext()));
		// The wrapped HTML has every match of the theme background string replaced with the card's
		// content colour, so the page blends into the card. With no crewType, an empty body is
		// wrapped.
		tariffHtmlDesc.loadDataWithBaseURL(null, TextHelper.wrapHtmlWithStyle(crewType != null ? crewType.getHtmlTariffInfo() : "").replaceAll(getNeedleBackColor(), getInfoBackColor()), "text/html", "utf-8", null);
		// The long-click listener, disabled long clicks and no haptic feedback together make a
		// long press on the description do nothing.
		tariffHtmlDesc.setOnLongClickListener(CrewGroupDetailCommonInfoView::consumeLongClick);
		tariffHtmlDesc.setLongClickable(false);
		tariffHtmlDesc.setHapticFeedbackEnabled(false);
	}

	private String getInfoBackColor() {
		// The mask drops the alpha byte and keeps RGB. For example, 0xFF2B2B2B masks to 0x2B2B2B,
		// giving "#2b2b2b".
		return "#" + Integer.toHexString((ContextCompat.getColor(getContext(), R.color.crew_type_content_background_color)) & 0xffffff);
	}

	private String getNeedleBackColor() {
		// The background string searched for in the wrapped HTML. The choice follows
		// SystemUtils.isNightMode().
		return SystemUtils.isNightMode() ? "#333333" : "#ffffff";
	}

	/**
	 * true grows the view to full scale and false shrinks it to 0, each over 250 ms. Shrinking
	 * does not change visibility, so the view stays VISIBLE at scale 0.
	 */
	private void animateScale(View view, boolean isChangingPosition) {
		if (isChangingPosition) {
			view.animate().scaleX(1f).scaleY(1f).setDuration(250);
		} else {
			view.animate().scaleX(0f).scaleY(0f).setDuration(250);
		}
	}

	private void setUpScrollListener() {
		// The cast picks NestedScrollView's own listener type for the method reference, not
		// View's.
		crewGroupScroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onScrollChanged);
	}

	private void onScrollChanged(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		if (attached) {
			updateScrollState();
		}
	}

	/**
	 * When the content fits, so that neither direction can scroll, down is reported as true.
	 * Content that fits gives (true, false), the top of long content gives (true, false), and its
	 * bottom gives (false, true).
	 */
	private void updateScrollState() {
		if (attached) {
			boolean canScrollDown = crewGroupScroll.canScrollVertically(1);
			boolean canScrollUp = crewGroupScroll.canScrollVertically(-1);

			if (listener != null) {
				listener.onScrollStateChanged2(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
			}
		}
	}

	/**
	 * With no crewType the previous name text stays.
	 */
	private void updateName() {
		if (crewType != null) {
			crewGroupName.setText(crewType.getName());
		}
	}

	/**
	 * Returns "~" only for a positive estimate that is not marked final, or when there is no
	 * crewType. For example, 350 not final gives "~", while 0 or a final estimate gives "".
	 */
	public final String getEstimatePrefix(double estimate) {
		return (crewType == null || !crewType.isEstimateIsFinal()) && estimate > 0 ? "~" : "";
	}

	/**
	 * Price path for costs that have a crossed sum. Each early return hides minPrice and
	 * priceWithDiscount but leaves currentPrice as it was.
	 */
	private void updatePricesWithEstimate() {
		if (crewType == null) {
			return;
		}

		// A multi-stop order, or a JaldaTo crew type, hides the prices as long as an order can be
		// created.
		if (JaldaToRepository.getInstance().isMultiStopEnabled() || crewType.isJaldaTo()) {
			if (canCreateOrder()) {
				minPrice.setText(null);
				minPrice.setVisibility(GONE);
				priceWithDiscount.setVisibility(GONE);
				return;
			}
		}

		// Bus types and types that must not show an estimate never get prices here.
		if (crewType != null && crewType.isBusType()) {
			minPrice.setText(null);
			minPrice.setVisibility(GONE);
			priceWithDiscount.setVisibility(GONE);
			return;
		}

		if (crewType != null && !crewType.needToShowEstimate()) {
			minPrice.setText(null);
			minPrice.setVisibility(GONE);
			priceWithDiscount.setVisibility(GONE);
			return;
		}

		if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
			if (canCreateOrder()) {
				minPrice.setText(null);
				minPrice.setVisibility(GONE);
				priceWithDiscount.setVisibility(GONE);
				return;
			}
		}

		PaymentManager paymentManager = PaymentManager.getInstance();
		OrderFacade orderFacade = OrderFacade.getInstance();

		OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();

		// All three conditions must hold. Otherwise the else branch clears currentPrice and hides
		// the discount line.
		if (preliminaryInfo != null && canCreateOrder() && orderFacade.isRecommendedCrewEnabled()) {
			// With no stored phone, only the price text is cleared and the method stops.
			if (!AuthManager.getInstance().hasStoredPhone()) {
				currentPrice.setText(null);
				return;
			}

			// Must run before getEstimatePrefix, because the prefix reads the estimate-final flag
			// that this call sets.
			if (crewType instanceof FakeCrewType) {
				crewType.setEstimateIsFinal(orderFacade.isCrewOrderAvailable());
			}

			OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);

			// sum of ride cost
			double sum = cost.getCrossedSum() > 0 ? cost.getCrossedSum() : cost.getCost();
			// The crossed sum is preferred when positive. For example, crossed 500 with cost 420
			// uses 500.
			String prefix = getEstimatePrefix(sum);

			// strike-through cleared, other flags kept
			priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

			// Support mode shows the raw sum through formatSum and skips the coupon and discount
			// comparison.
			boolean isSupportOn = orderFacade.isSupportOn();
			if (isSupportOn) {
				currentPrice.setText(String.format("%1$s%2$s", prefix, paymentManager.formatSum(sum)));
			} else {
				// sum with coupon and discount
				double priceWithCouponAndDiscount = paymentManager.getCalculatedPrice(crewType, preliminaryInfo, paymentManager.getFinalPriceForCrew(cost.getCost(), cost.getCost(), crewType));

				// The strike-through line appears only when the computed price differs from sum
				// and discounts may be shown. For example, sum 500 and computed 450 give a struck
				// "~500" above a current "~450".
				if (priceWithCouponAndDiscount != sum && paymentManager.canShowDiscount()) {
					String crossedPrice = paymentManager.formatBonus(sum);
					if (crewType != null && crewType.needToShowEstimate()) {
						priceWithDiscount.setText(String.format("%1$s%2$s", prefix, crossedPrice));
						priceWithDiscount.setVisibility(VISIBLE);
						// The strike flag is added only here, after the earlier reset, so only the
						// discounted state is struck through.
						priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						priceWithDiscount.setText(null);
						priceWithDiscount.setVisibility(GONE);
					}
					currentPrice.setText(String.format("%1$s%2$s", prefix, paymentManager.formatBonus(priceWithCouponAndDiscount)));
				} else {
					currentPrice.setText(String.format("%1$s%2$s", prefix, paymentManager.formatBonus(sum)));
					priceWithDiscount.setText(null);
					priceWithDiscount.setVisibility(GONE);
				}
			}

			// showPrice needs a prize on a normal group with no increased or reduced tariff. It
			// then joins the two tariff kinds to pick the colour below.
			boolean increasedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
			boolean decreasedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
			boolean showPrice = preliminaryInfo.isPrize() && isNormalGroup(crewType) && !increasedTariff && !decreasedTariff;

			// The accent colour is used only when the crew type is not usable and a prize or
			// tariff change applies. Otherwise the standard info colour is used.
			if (getContext() != null && !orderFacade.isCrewTypeUsable(crewType) && (showPrice || increasedTariff || decreasedTariff)) {
				currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
			} else {
				if (getContext() != null) {
					currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
				}
			}
		} else {
			currentPrice.setText(null);
			priceWithDiscount.setVisibility(GONE);
		}
	}

	/**
	 * Both paths need a valid destination. A crossed sum sends the work to the estimate variant,
	 * otherwise the cost variant runs. Without preliminary info or a destination, nothing is
	 * changed.
	 */
	private void updatePrices() {
		OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
		if (info != null) {
			boolean containsCrossedPrice = info.getCostForCrewGroup(crewType).isCrossedSumExists();
			if (hasValidDestination() && containsCrossedPrice) {
				updatePricesWithEstimate();
			} else if (hasValidDestination()) {
				updatePricesWithCost();
			}
		}
	}

	/**
	 * Same gates and layout as updatePricesWithEstimate, but the sum is always the plain cost. The
	 * null crewType case falls through the guards here instead of returning at once.
	 */
	private void updatePricesWithCost() {
		if (JaldaToRepository.getInstance().isMultiStopEnabled() || (crewType != null && crewType.isJaldaTo())) {
			if (canCreateOrder()) {
				minPrice.setText(null);
				minPrice.setVisibility(GONE);
				priceWithDiscount.setVisibility(GONE);
				return;
			}
		}

		if (crewType != null && crewType.isBusType()) {
			minPrice.setText(null);
			minPrice.setVisibility(GONE);
			priceWithDiscount.setVisibility(GONE);
			return;
		}

		if (crewType != null && !crewType.needToShowEstimate()) {
			minPrice.setText(null);
			minPrice.setVisibility(GONE);
			priceWithDiscount.setVisibility(GONE);
			return;
		}

		if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
			if (canCreateOrder()) {
				minPrice.setText(null);
				minPrice.setVisibility(GONE);
				priceWithDiscount.setVisibility(GONE);
				return;
			}
		}

		PaymentManager paymentManager = PaymentManager.getInstance();
		OrderFacade orderFacade = OrderFacade.getInstance();

		OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();

		if (preliminaryInfo != null && canCreateOrder() && orderFacade.isRecommendedCrewEnabled()) {
			if (!AuthManager.getInstance().hasStoredPhone()) {
				currentPrice.setText(null);
				return;
			}

			if (crewType instanceof FakeCrewType) {
				crewType.setEstimateIsFinal(orderFacade.isCrewOrderAvailable());
			}

			OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);

			// sum of ride cost
			double sum = cost.getCost();
			// The prefix is computed from the plain cost. For example, cost 420 on a non-final
			// type gives "~".
			String prefix = getEstimatePrefix(sum);

			// strike-through cleared, other flags kept
			priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

			boolean isSupportOn = orderFacade.isSupportOn();
			if (isSupportOn) {
				currentPrice.setText(String.format("%1$s%2$s", prefix, paymentManager.formatSum(sum)));
			} else {
				// sum with coupon and discount
				double priceWithCouponAndDiscount = paymentManager.getCalculatedPrice(crewType, preliminaryInfo, paymentManager.getFinalPriceForCrew(sum, sum, crewType));

				// Same rule as the estimate variant. Here getFinalPriceForCrew receives the plain
				// cost as both of its arguments.
				if (priceWithCouponAndDiscount != sum && paymentManager.canShowDiscount()) {
					String crossedPrice = paymentManager.formatBonus(sum);
					if (crewType != null && crewType.needToShowEstimate()) {
						priceWithDiscount.setText(String.format("%1$s%2$s", prefix, crossedPrice));
						priceWithDiscount.setVisibility(VISIBLE);
						priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						priceWithDiscount.setText(null);
						priceWithDiscount.setVisibility(GONE);
					}
					currentPrice.setText(String.format("%1$s%2$s", prefix, paymentManager.formatBonus(priceWithCouponAndDiscount)));
				} else {
					currentPrice.setText(String.format("%1$s%2$s", prefix, paymentManager.formatBonus(sum)));
					priceWithDiscount.setText(null);
					priceWithDiscount.setVisibility(GONE);
				}
			}

			boolean increasedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
			boolean decreasedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
			// As above, showPrice is combined with the tariff kinds for the colour choice.
			boolean showPrice = preliminaryInfo.isPrize() && isNormalGroup(crewType) && !increasedTariff && !decreasedTariff;

			if (getContext() != null && !orderFacade.isCrewTypeUsable(crewType) && (showPrice || increasedTariff || decreasedTariff)) {
				currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
			} else {
				if (getContext() != null) {
					currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
				}
			}
		} else {
			currentPrice.setText(null);
			priceWithDiscount.setVisibility(GONE);
		}
	}

	/**
	 * A chain of gates that each clear or hide minPrice and return. Only when all of them pass is
	 * a minimum picked and formatted.
	 */
	private void updateMinCost() {
		// JaldaTo and bus types have their text cleared but keep their current visibility.
		if (crewType != null && (crewType.isJaldaTo() || crewType.isBusType())) {
			minPrice.setText(null);
			return;
		}

		if (crewType != null && !crewType.needToShowEstimate()) {
			minPrice.setText(null);
			return;
		}

		OrderFacade orderFacade = OrderFacade.getInstance();

		// An updated order whose preliminary cost is positive hides the minimum when recent
		// addresses are enabled.
		if (orderFacade.getUpdatedOrder() != null) {
			OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();

			if (preliminaryInfo != null && preliminaryInfo.getCostForCrewGroup(crewType).getCost() > 0) {
				if (orderFacade.isRecentAddressesEnabled()) {
					minPrice.setText(null);
					minPrice.setVisibility(GONE);
					return;
				}
			}
		}

		AddressBeforeCreating destAddress = orderFacade.getUncreatedOrder()
				.getDestinationAddress();
		// The minimum is hidden once an order can be created and there is a destination or
		// multi-stop mode is on.
		if ((JaldaToRepository.getInstance().isMultiStopEnabled() || destAddress != null) && canCreateOrder()) {
			minPrice.setText(null);
			minPrice.setVisibility(GONE);
			return;
		}

		PaymentManager paymentManager = PaymentManager.getInstance();
		// Used to run the auction price calculation for the crew type that is currently selected.
		int currentCrewType = DraraRexManager.getInstance().getCurrentCrewTypeId();

		double minPriceInner;
		// Every calculated branch needs a valid destination and runs getMinCost through
		// calculateCrewPrice. Only the final else uses the raw getMinCost.
		if (orderFacade.isAuctionEnabled()
				&& hasValidDestination()
				&& crewType != null
				&& crewType.getCrewTypeId() == currentCrewType) {
			minPriceInner = orderFacade.calculateCrewPrice(getMinCost(), crewType);
		} else if (orderFacade.isCrewTypeAllowed(crewType) && hasValidDestination()) {
			minPriceInner = orderFacade.calculateCrewPrice(getMinCost(), crewType);
		} else if (orderFacade.canCrewTypeUse(crewType) && paymentManager.isAuctionOrder() && hasValidDestination()) {
			minPriceInner = orderFacade.calculateCrewPrice(getMinCost(), crewType);
		} else if (orderFacade.isCrewTypeCombinable(crewType)
				&& paymentManager.isAuctionOrder()
				&& hasValidDestination()) {
			minPriceInner = orderFacade.calculateCrewPrice(getMinCost(), crewType);
		} else {
			minPriceInner = getMinCost();
		}

		// Fallback sources used when minPriceInner is not positive: the preliminary cost for this
		// group, then the auction price.
		boolean orderSync = OrderFacade.getInstance().isOrderSyncEnabled();
		boolean auctionTariff = crewType != null && crewType.canUseAuctionOrders();
		double minPriceOrder = 0;
		OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();
		if (preliminaryInfo != null) {
			minPriceOrder = preliminaryInfo.getCostForCrewGroup(crewType).getCost();
		}
		double auctionMinPrice = paymentManager.getAuctionPrice(crewType);

		// Support mode shows the minimum even when it is zero.
		if (orderFacade.isSupportOn()) {
			// Support mode always shows the minimum, formatted with formatSum, even when it is
			// zero.
			String minCost = String.format(ObsavanApplication.instance().getString(R.string.available_crew_minimal_cost_format_from)
					, PaymentManager.getInstance().formatSum(minPriceInner));
			minPrice.setText(minCost);
			minPrice.setVisibility(VISIBLE);
		} else if (minPriceInner > 0) {
			String minCost = String.format(ObsavanApplication.instance().getString(R.string.available_crew_minimal_cost_format_from)
					, paymentManager.formatBonus(minPriceInner));
			minPrice.setText(minCost);
			minPrice.setVisibility(VISIBLE);
		} else if ((hasValidDestination() && minPriceOrder > 0) ||
				(orderSync && minPriceOrder > 0) ||
				(auctionTariff && auctionMinPrice > 0)) {
			// The preliminary cost is preferred over the auction price. For example, cost 0 on an
			// auction tariff with auction price 300 shows 300.
			String minCost = String.format(ObsavanApplication.instance().getString(R.string.available_crew_minimal_cost_format_from)
					, paymentManager.formatBonus(minPriceOrder > 0 ? minPriceOrder : auctionMinPrice));
			minPrice.setText(minCost);
			minPrice.setVisibility(VISIBLE);
		} else {
			// No source gave a positive value, so the line is hidden.
			minPrice.setText(null);
			minPrice.setVisibility(GONE);
		}
	}

	/**
	 * Runs 250 ms after showAlert. It forces a redraw, returns the scroll to the top and reports
	 * the new scroll state, since the content height may have changed.
	 */
	private void invalidateViews() {
		crewGroupName.invalidate();
		currentPrice.invalidate();
		minPrice.invalidate();
		priceWithDiscount.invalidate();
		tariffCars.invalidate();
		tariffDesc.invalidate();
		tariffIncMsg.invalidate();
		tariffIncComment.invalidate();
		tariffIncMore.invalidate();
		tariffHtmlDesc.invalidate();
		crewGroupScroll.scrollTo(0, 0);

		updateScrollState();
	}

	public final boolean hasTariffHtml() {
		return crewType != null && !TextUtils.isEmpty(crewType.getHtmlTariffInfo());
	}

	/**
	 * True when the company text for the selected Vtm is non-empty. updateMoreLink needs this.
	 */
	public final boolean hasVtmTariffInfo() {
		VtmInfo selectedVtm = VtmCityManager.getInstance().getSelectedVtm();
		return !TextUtils.isEmpty(TaxiCompanyRepository.getInstance().getCompanyInfoText(selectedVtm));
	}

	/**
	 * The first block hides an empty list. The second then decides again: cars are shown only for
	 * non-JaldaTo types, or in multi-stop mode, and only when the text is non-empty.
	 */
	public final void updateCars() {
		if (crewType != null && (crewType.getCars() == null || crewType.getCars().isEmpty())) {
			tariffCars.setText(null);
			tariffCars.setVisibility(GONE);
		}

		if ((crewType != null && !crewType.isJaldaTo()) || JaldaToRepository.getInstance().isMultiStopEnabled()) {
			tariffCars.setText(crewType.getCars());
			tariffCars.setVisibility(TextUtils.isEmpty(crewType.getCars()) ? GONE : VISIBLE);
		} else {
			tariffCars.setText(null);
			tariffCars.setVisibility(GONE);
		}
	}

	/**
	 * The spinner is shown first, and each outcome hides it. A crew type with no image path skips
	 * loading entirely.
	 */
	public final void updateImage() {
		imageLoadWaitBar.setVisibility(View.VISIBLE);
		if (crewType != null && !crewType.getImgPath().isEmpty()) {
			Context context = getContext();
			if (context == null) {
				context = ObsavanApplication.instance();
			}

			// The request is 90% of screen width with a 4:3 ratio. For example, width 1080 gives
			// 972 by 729.
			int size = (int) (ScreenUtils.getScreenWidth() * 0.9f);

			Glide.with(context)
					.load(crewType.getImgPath())
					.override(size, (int) (size * 0.75f))
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							// Returning false lets Glide still put the drawable into
							// crewTypeImage. The fade-in scale runs only if the image was hidden
							// before.
							setCrewTypeImageVisible(true);
							if (imageLoadWaitBar != null) {
								imageLoadWaitBar.setVisibility(GONE);
							}
							return false;
						}

						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							if (imageLoadWaitBar != null) {
								imageLoadWaitBar.setVisibility(GONE);
							}
							// A failed load hides the image at once, with no animation.
							crewTypeImage.setVisibility(GONE);
							return false;
						}
					}).into(crewTypeImage);
		} else {
			crewTypeImage.setVisibility(GONE);
			imageLoadWaitBar.setVisibility(GONE);
			setCrewTypeImageVisible(false);
		}
	}

	@Override
	public void showAlert() {
		if (crewType != null && attached) {
			updateName();

			updateImage();

			updateMinCost();
			updatePrices();

			updateCars();

			updateTariffDescription();

			updateMoreLink();

			updateTariffKindVisibility();

			// The delay sends invalidateViews through the view's message queue, so it runs after
			// the updates above have been applied.
			postDelayed(this::invalidateViews, 250);
		}
	}

	public final void updateTariffKindVisibility() {
		OrderFacade orderFacade = OrderFacade.getInstance();
		OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();

		// No preliminary info, multi-stop mode and bus types all hide the whole tariff-kind block.
		if (preliminaryInfo == null) {
			tariffIncGroup.setVisibility(GONE);
			infoImageView.setVisibility(GONE);
			tariffIncComment.setVisibility(GONE);
			return;
		}

		if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
			tariffIncGroup.setVisibility(GONE);
			infoImageView.setVisibility(GONE);
			tariffIncComment.setVisibility(GONE);
			return;
		}

		if (crewType != null && crewType.isBusType()) {
			tariffIncGroup.setVisibility(GONE);
			infoImageView.setVisibility(GONE);
			tariffIncComment.setVisibility(GONE);
			return;
		}

		OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);

		boolean canUse = orderFacade.canCrewTypeUse(crewType);
		boolean isPrize;
		// Only normal groups can be prize. Inside SelectCrewActivity the order's prize flag
		// decides; elsewhere the preliminary prize flag decides.
		if (isNormalGroup(crewType) && getContext() instanceof SelectCrewActivity) {
			isPrize = orderFacade.isPrizeOrder();
		} else if (isNormalGroup(crewType) && preliminaryInfo.isPrize()) {
			isPrize = true;
		} else {
			isPrize = false;
		}
		boolean increasedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
		boolean decreasedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
		// The block is shown for an auction-usable type, a prize, or an increased or reduced
		// tariff.
		boolean show = increasedTariff || decreasedTariff || isPrize || canUse;

		tariffIncGroup.setVisibility(show ? VISIBLE : GONE);

		// The comment and info icon appear when a tariff comment exists or for a prize. Otherwise,
		// tariff changes get top and bottom padding on the message in their place.
		if (show && (!TextUtils.isEmpty(getTariffComment()) || isPrize)) {
			tariffIncComment.setText(R.string.crew_type_more_subtitle);
			tariffIncComment.setVisibility(VISIBLE);
			infoImageView.setVisibility(VISIBLE);
			tariffIncMsg.setPaddingRelative(0, 0, 0, 0);
		} else {
			tariffIncComment.setVisibility(GONE);
			infoImageView.setVisibility(INVISIBLE);
			int paddingTopBottom = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
			if (increasedTariff || decreasedTariff) {
				tariffIncMsg.setPaddingRelative(0, paddingTopBottom, 0, paddingTopBottom);
			} else {
				tariffIncMsg.setPaddingRelative(0, 0, 0, 0);
			}
		}

		// Text precedence is auction first, then the prize-info branch, then a plain tariff
		// change. In the last branch, a type with no change keeps its previous message.
		if (canUse) {
			tariffIncMsg.setText(R.string.auction_tariff_msg);
			tariffIncComment.setText(R.string.crew_type_detail_auction_info);
			tariffIncComment.setVisibility(VISIBLE);
		} else if (preliminaryInfo.isPrize()) {
			if (isPrize) {
				tariffIncMsg.setText(R.string.prize_trip_title);
				tariffIncComment.setText(R.string.crew_type_prize_more_subtitle);
			} else if (increasedTariff) {
				tariffIncMsg.setText(R.string.tariff_increased_dialog_title);
				tariffIncComment.setText(R.string.crew_type_more_subtitle);
				tariffIncComment.setVisibility(VISIBLE);
			} else if (decreasedTariff) {
				tariffIncMsg.setText(R.string.tariff_decreased_dialog_title);
				tariffIncComment.setText(R.string.crew_type_more_subtitle);
				tariffIncComment.setVisibility(VISIBLE);
			} else {
				tariffIncComment.setText(null);
				tariffIncComment.setVisibility(GONE);
			}
		} else {
			if (increasedTariff) {
				tariffIncMsg.setText(R.string.tariff_increased_dialog_title);
			} else if (decreasedTariff) {
				tariffIncMsg.setText(R.string.tariff_decreased_dialog_title);
			}
		}

		// Icon precedence is auction, prize, increased, reduced, and otherwise no image.
		if (orderFacade.canCrewTypeUse(crewType)) {
			Drawable auction = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_auction);
			incImageView.setImageDrawable(auction);
		} else if (isPrize) {
			Drawable prize = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_tariff_prize);
			incImageView.setImageDrawable(prize);
		} else if (increasedTariff) {
			Drawable tariffIncreased = BitmapUtils.loadDrawable(getContext(), R.drawable.icon_tariff_increased);
			incImageView.setImageDrawable(tariffIncreased);
		} else if (decreasedTariff) {
			Drawable tariffIncreased = BitmapUtils.loadDrawable(getContext(), R.drawable.icon_tariff_decreased);
			incImageView.setImageDrawable(tariffIncreased);
		} else {
			incImageView.setImageBitmap(null);
		}

		// The listener captures show and the comment as they are now, so a later tap uses these
		// values until the next call.
		String tariffComment = getTariffComment();
		tariffChangeClickable.setClickable(tariffComment != null);
		tariffChangeClickable.setEnabled(tariffComment != null);
		tariffChangeClickable.setOnClickListener(v -> onTariffCommentClick(show, tariffComment, v));
	}

	/**
	 * Posts invokeTariffClick 250 ms later on tariffChangeClickable, and only when the block is
	 * shown, a listener exists and a comment exists.
	 */
	private void onTariffCommentClick(boolean show, String tariffComment, View v) {
		if (show && tariffClickListener != null && tariffComment != null) {
			tariffChangeClickable.postDelayed(this::invokeTariffClick, 250);
		}
	}

	/**
	 * HTML wins over plain text. contentBackground is visible whenever either description is shown
	 * and hidden when neither exists.
	 */
	public final void updateTariffDescription() {
		if (hasTariffHtml()) {
			setUpWebView();
			tariffHtmlDesc.setVisibility(VISIBLE);
			tariffDesc.setVisibility(GONE);
			contentBackground.setVisibility(VISIBLE);
		} else {
			tariffDesc.setVisibility(VISIBLE);
			tariffHtmlDesc.setVisibility(GONE);
			if (crewType != null && crewType.getTextTariffInfo() != null && !crewType.getTextTariffInfo().isEmpty()) {
				tariffDesc.setText(crewType.getTextTariffInfo());
				contentBackground.setVisibility(VISIBLE);
			} else {
				contentBackground.setVisibility(GONE);
				tariffDesc.setVisibility(GONE);
			}
		}
	}

	/**
	 * Needs some description on the crew type and company text for the selected Vtm. Otherwise,
	 * the link and icon are hidden and the click listener is removed.
	 */
	public final void updateMoreLink() {
		if (crewType != null && (!TextUtils.isEmpty(crewType.getTextTariffInfo()) || !TextUtils.isEmpty(crewType.getHtmlTariffInfo())) && hasVtmTariffInfo()) {
			tariffIncMore.setText(R.string.crew_type_more_link);
			tariffIncMoreIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_attrs_more));
			tariffIncMore.setVisibility(VISIBLE);
			tariffIncMoreIcon.setVisibility(VISIBLE);
			tariffIncMore.setOnClickListener(this::openTariffsActivity);
		} else {
			tariffIncMore.setVisibility(GONE);
			tariffIncMoreIcon.setVisibility(GONE);
			tariffIncMore.setOnClickListener(null);
		}
	}

	private void openTariffsActivity(View view) {
		TariffsActivity.start(getContext());
	}

	private void invokeTariffClick() {
		tariffClickListener.onClick();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;

		updateScrollState();
	}

	@Override
	public void onDetachedFromWindow() {
		// The flag is cleared before super, so scroll changes during detach are no longer
		// reported.
		attached = false;
		super.onDetachedFromWindow();
	}

	public void setListener(@Nullable CrewGroupListener listener) {
		this.listener = listener;
	}

	public void setTariffClickListener(@Nullable TariffClickListener tariffClickListener) {
		this.tariffClickListener = tariffClickListener;
	}

	/**
	 * Acts only when the state changes. Showing sets VISIBLE and scales up to full size, while
	 * hiding only scales down to 0 and leaves the view VISIBLE.
	 */
	public void setCrewTypeImageVisible(boolean visible) {
		if (visible) {
			if (crewTypeImage.getVisibility() != View.VISIBLE) {
				crewTypeImage.setVisibility(View.VISIBLE);
				animateScale(crewTypeImage, true);
			}
		} else {
			if (crewTypeImage.getVisibility() == View.VISIBLE) {
				animateScale(crewTypeImage, false);
			}
		}
	}

	/**
	 * Callback without arguments, run for a tap on the tariff notice.
	 */
	public interface TariffClickListener {
		void onClick();
	}
}
