/*
 * Lists the work types a special-transport request can use and records the user's choice in the
 * shared repository. On each attach it shows a progress bar, loads work types on an IO thread,
 * filters them through the repository and fills the adapter on the main thread; a load error hides
 * the list and shows the empty-list text instead. A tapped row is handled 100 ms later: the cars
 * bundle is cleared, the previous work type's requirements are saved and the new type is stored
 * with paid reset to false. A cars load then starts. All subscriptions share one
 * CompositeDisposable that is cleared on detach.
 */
package menu;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.WorkTypeAdapter;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;

import logging.ErrorLogger;

import requirements.RequirementsRepository;

import jaldato.JaldaToRepository;

import app.map.descriptor.OrderState;

import app.ui.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class WorkTypesListView extends BaseCustomView {
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView emptyView;
    public TextView titleView;
    public WorkTypeListener listener;
    public WorkTypeAdapter adapter;

    /**
     * Collects every load subscription so detaching can cancel them together.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    public WorkTypesListView(Context context) {
        super(context);
        initView();
    }

    /**
     * The loaded bundle is not used here.
     */
    public static void onCarsLoaded(CarsForOrderBundle ignored) {
        // no-op
    }

    /**
     * Starts a cars load only when hasTransportItems allows it; its errors are only logged.
     */
    private void requestCars() {
        if (hasTransportItems()) {
            Disposable cancellableFuture = JaldaToRepository.getInstance()
                    .loadCarsAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(WorkTypesListView::onCarsLoaded, this::handleErrorSilently);
            disposables.add(cancellableFuture);
        }
    }

    private boolean hasTransportItems() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        CarsForOrderBundle carsBundle = jaldaToRepository.getBundle();
        // True when there is no bundle yet or the order is not created; otherwise true only if the
        // bundle has transport items, so a created order with an empty bundle skips the load.
        if (carsBundle == null || !jaldaToRepository.isOrderCreatedFlag()) return true;
        return !carsBundle.getTransportItems().isEmpty();
    }

    private void initView() {
        LayoutInflater.from(getContext())
            .inflate(R.layout.layout_menu_special_transport_work_types_list_view, this, true);

        bindViews();
        setHeaderText();
        initAdapter();
    }

    public final void handleErrorSilently(Throwable throwable) {
        // A blocked account inside a DialogsActivity triggers its onMapReady; every error is
        // logged and nothing is shown to the user.
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException && getContext() instanceof DialogsActivity) {
            ((DialogsActivity) getContext()).onMapReady();
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    @Override
    public void showAlert() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Hides the empty text left by an earlier error before loading again on each attach.
        emptyView.setVisibility(View.GONE);
        loadWorkTypes();
    }

    @Override
    public void onDetachedFromWindow() {
        if (disposables != null && !disposables.isDisposed()) {
            // clear disposes the current subscriptions but keeps the container usable, which
            // matters because each later attach calls loadWorkTypes and adds a new one.
            disposables.clear();
        }

        super.onDetachedFromWindow();
    }

    private void initAdapter() {
        adapter = new WorkTypeAdapter(getContext());
    }

    private void setHeaderText() {
        titleView.setText(R.string.special_transport_request_type_header);
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        progressBar = findViewById(R.id.load_progressbar);

        emptyView = findViewById(R.id.empty_list);
        emptyView.setText(R.string.work_types_empty_list);
    }

    public final void showWorkTypes(List<WorkType> workTypes) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        // Work types arrive unfiltered; the repository's filter decides what is listed.
        workTypes = JaldaToRepository.getInstance().filterWorkTypes(workTypes);
        setupAdapter(workTypes);
    }

    public final void setupAdapter(List<WorkType> workTypes) {
        // A null list is shown as an empty one. The adapter and its click listener are set again
        // on every load.
        if (workTypes == null) {
            workTypes = new ArrayList<>();
        }

        adapter.setItems(workTypes);
        adapter.setOnItemClickListener(this::selectWorkTypeDelayed);

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public final void showError(Throwable throwable) {
        // Unlike handleErrorSilently, this also replaces the list with the empty-list text.
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity)getContext()).onMapReady();
            }
        }
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        ErrorLogger.getInstance().logError(throwable);
    }

    public final void selectWorkType(int position) {
        // The bundle is cleared before the bounds check, so even an out-of-range position drops
        // it; position indexes the repository's work type list.
        JaldaToRepository.getInstance().clearBundle();

        List<WorkType> workTypes = JaldaToRepository.getInstance().getWorkTypesList();
        if (workTypes == null || position < 0 || position >= workTypes.size()) return;

        WorkType workType = workTypes.get(position);
        if (workType != null) {
            WorkType currentWorkType = JaldaToRepository.getInstance().getWorkType();
            if (currentWorkType != null) {
                // Requirements of the type being replaced are stored before setWorkType overwrites
                // it; a missing or empty list is not stored.
                List<Requirement> requirements = currentWorkType.getRequirements();
                if (requirements != null && !requirements.isEmpty()) {
                    RequirementsRepository.getInstance().storeRequirements(requirements);
                }
            }
            JaldaToRepository.getInstance().setWorkType(workType);
            // Choosing a type resets paid to false; SetTimeView sets it to true again when a valid
            // time is picked.
            JaldaToRepository.getInstance().setPaid(false);
        }

        adapter.notifyDataSetChanged();
        requestCars();
    }

    public final void selectWorkTypeDelayed(int position) {
        // The Handler uses the looper of the thread handling the click and runs selectWorkType
        // after 100 ms.
        Handler handler = new Handler();
        handler.postDelayed(() -> selectWorkType(position), 100);
    }

    public void releaseAdapter() {
        // Does nothing before the adapter exists.
        if (adapter != null) {
            adapter.clearCachedDrawable();
        }
    }

    public final void loadWorkTypes() {
        // Progress shows and the list stays hidden until showWorkTypes or showError swaps them.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        Disposable cancellableFuture = JaldaToRepository.getInstance()
                .loadWorkTypesAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(types -> showWorkTypes((List<WorkType>) types), error -> showError((Throwable) error));

        disposables.add(cancellableFuture);
    }

    public boolean handleBack() {
        // Works like SetTimeView.handleBack but returns to the request selection state.
        if (listener != null && isAttachedAndLaidOut()) {
            listener.onCrewGroupSelected(OrderState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        } else {
            return false;
        }
    }

    public void setListener(WorkTypeListener listener) {
        this.listener = listener;
    }

    public interface WorkTypeListener {
        void onCrewGroupSelected(OrderState state);
    }
}
