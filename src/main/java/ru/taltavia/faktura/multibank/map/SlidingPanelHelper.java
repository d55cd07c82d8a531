/*
 * Drives a sliding-up panel over a map that switches between a list of points and a pager of
 * detail pages, one per point. The panel's slide listener reacts to each settled state: it updates
 * the title, the detail text line limits, the camera through the Host, and the bottom padding. The
 * methods share several pieces of state. points is the main set and addlPoints is an optional
 * group subset that replaces it in both adapters. currentFocus is the selected index, or -1 while
 * the list shows, and actionFromMap and listWasAnchored decide how back navigation restores the
 * panel. setPoints must run before any panel state change reaches changeCamera, because
 * changeCamera reads points.size(). Several steps are posted through short Handler delays so that
 * they run after layout.
 */
package ru.taltavia.faktura.multibank.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.adapter.MapListAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.PoiDetailFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class SlidingPanelHelper implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Fraction of the panel height at which ANCHORED stops. It also sets the padding in
     * changePanelPadding, where 1 - 0.6 leaves 0.4 of the free height as padding.
     */
    public static final float ANCHOR_POINT = 0.6f;

    /**
     * Pixel sizes read once from resources: the collapsed panel height while a detail page shows,
     * and while the list shows.
     */
    private final int detailHeight;
    private final int titleHeight;

    private final SlidingUpPanelLayout slidingPanel;

    private final ListView listView;
    private final ViewPager viewPager;
    private final View progress;
    private final TextView title;

    private final Host host;

    /**
     * Main set of points, given through setPoints; calculateDistance sorts it in place.
     */
    private ArrayList<InputPoint> points;
    /**
     * Points of a clicked map group. When non-null it replaces points in both adapters, in the
     * title and as the camera target, and several actions reset it to null to return to the main
     * set.
     */
    private List<InputPoint> addlPoints;

    /**
     * Index of the focused page, or -1 while the list shows; changeCamera moves the camera only
     * for an index below points.size().
     */
    private int currentFocus = -1;
    /**
     * Records whether the panel was ANCHORED when a detail page opened, so that back can restore
     * ANCHORED rather than EXPANDED.
     */
    private boolean listWasAnchored;
    /** Признак того, что последнее действие пришло с карты (клик по маркеру или группе) */
    private boolean actionFromMap;
    /** Первое отображение панели при открытии карты */
    private boolean isFirstShowPanel = true;

    /**
     * Looks up the panel's child views and wires the listeners; savedInstanceState is not read,
     * and the dimensions come from FakturaApp's application context.
     */
    public SlidingPanelHelper(Host host, SlidingUpPanelLayout panel, Bundle savedInstanceState) {
        this.host = host;
        slidingPanel = panel;
        titleHeight = FakturaApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.sliding_title_height);
        detailHeight = FakturaApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.sliding_detail_height);

        panel.setAnchorPoint(ANCHOR_POINT);

        listView = panel.findViewById(R.id.panel_list);

        listView.setEmptyView(panel.findViewById(R.id.empty_container));
        listView.setOnItemClickListener(this);
        listView.setFocusable(false);

        viewPager = panel.findViewById(R.id.pager);
        progress = panel.findViewById(R.id.progress);

        // Swiping to another page moves the focus, recenters the camera on that point and makes
        // the new page's header the drag handle.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageSelected(int position) {
                currentFocus = position;
                changeCamera();
                setDetailDragView(position);
            }
        });

        title = panel.findViewById(R.id.drag_title);

        //закрытие по клику на фон
        final View clickHelper = panel.findViewById(R.id.click_helper);
        // clickHelper is visible only while ANCHORED, so a tap on the background then collapses
        // the panel through onClick.
        clickHelper.setOnClickListener(this);

        panel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) { }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // HIDDEN and DRAGGING do nothing. Each settled state refreshes the title and the
                // line limits, and COLLAPSED and ANCHORED also move the camera.
                switch (newState) {
                    case HIDDEN:
                        break;
                    case COLLAPSED:
                        clickHelper.setVisibility(View.GONE);
                        changeTitle();
                        changeMaxLinesForDetailInfo(false);
                        changeCamera();
                        changePanelPadding(listView);
                        break;
                    case ANCHORED:
                        clickHelper.setVisibility(View.VISIBLE);
                        changeTitle();
                        changeMaxLinesForDetailInfo(true);
                        changeCamera();
                        // On the first showing the list padding stays untouched while ANCHORED;
                        // the flag clears after the first EXPANDED state or a group click.
                        if (!isFirstShowPanel) {
                            changePanelPadding(listView);
                        }
                        break;
                    case EXPANDED:
                        changeTitle();
                        changeMaxLinesForDetailInfo(true);
                        // Child 1 is the sliding content. It and the list both get recomputed
                        // padding, which comes out as zero outside ANCHORED.
                        changePanelPadding(slidingPanel.getChildAt(1));
                        changePanelPadding(listView);
                        isFirstShowPanel = false;
                        break;
                    case DRAGGING:
                        break;
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // A list row tap never counts as coming from the map, so back from its detail page returns
        // to the list.
        onPointClick(position, false);
    }

    @Override
    public void onClick(View view) {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public int getDetailHeight() {
        return detailHeight;
    }

    /** Перемещение камеры при скрытии/раскрытии деталей */
    private void changeCamera() {
        // Nothing happens when no point is focused or the panel is EXPANDED or HIDDEN. Otherwise
        // the Host gets a flag that is true only while ANCHORED.
        SlidingUpPanelLayout.PanelState panelState = slidingPanel.getPanelState();

        if (currentFocus >= 0 && currentFocus < points.size() &&
                panelState != SlidingUpPanelLayout.PanelState.EXPANDED &&
                panelState != SlidingUpPanelLayout.PanelState.HIDDEN) {
            InputPoint pt;
            // While a group is open, currentFocus indexes addlPoints, the same list the adapters
            // were built from.
            if (addlPoints != null) {
                pt = addlPoints.get(currentFocus);
            } else {
                pt = points.get(currentFocus);
            }
            host.animateCamera(pt, panelState == SlidingUpPanelLayout.PanelState.ANCHORED);
        }
    }

    /**
     * Устанавливаем нижний отступ для панели списка/детальной,
     * чтобы в состоянии ANCHORED была видна вся её содержимая часть
     */
    private void changePanelPadding(final View panel) {
        //то что назначается DragView не имеет размера при первичной инициализации
        if (panel.getHeight() == 0) {
            // Retries every 2 ms until the view has a height from layout; a view that never gets
            // one keeps rescheduling.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    changePanelPadding(panel);
                }
            }, 2);
            return;
        }

        // Outside ANCHORED the padding is zero. For a 1000 px panel with a 300 px detail header it
        // is (1000 - 300) * 0.4 = 280 px; with a 100 px list title it is (1000 - 100) * 0.4 = 360
        // px.
        int padding = 0;

        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
            final int panelHeight = viewPager.getVisibility() == View.VISIBLE ? detailHeight : titleHeight;
            padding = (int) ((slidingPanel.getHeight() - panelHeight) * (1 - ANCHOR_POINT));
        }

        // The padding is changed only when the value differs.
        if (panel.getPaddingBottom() != padding) {
            panel.setPadding(panel.getPaddingLeft(), panel.getPaddingTop(), panel.getPaddingRight(), padding);
        }
    }

    /** Изменение количество строк для всех детальных полей */
    private void changeMaxLinesForDetailInfo(boolean maxLines) {
        // Every page the pager currently holds as a child is updated, not just the focused one.
        // Each field gets 5 lines when maxLines is true; otherwise title and distance get 2 and
        // info gets 1.
        if (viewPager.getVisibility() == View.GONE) {
            return;
        }
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            changeMaxLinesForDetailInfo(viewPager.getChildAt(i), maxLines);
        }
    }

    /** Изменение количество строк для детальных полей */
    private void changeMaxLinesForDetailInfo(View rootView, boolean maxLines) {
        ((TextView) rootView.findViewById(R.id.title)).setMaxLines(maxLines ? 5 : 2);
        ((TextView) rootView.findViewById(R.id.distance)).setMaxLines(maxLines ? 5 : 2);
        ((TextView) rootView.findViewById(R.id.info)).setMaxLines(maxLines ? 5 : 1);
    }

    /** При пролистывании смены detail-а, обновляет кнопку таскания */
    private void setDetailDragView(final int currentItem) {
        // Pages carry their position as a tag. The page whose tag parses to currentItem becomes
        // the drag handle and gets the line limits for the current state. Any failure, such as a
        // missing or non-numeric tag, is recorded through Crashlytics and stops the loop.
        try {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View item = viewPager.getChildAt(i);
                if (Integer.valueOf(item.getTag().toString()) == currentItem) {
                    slidingPanel.setDragView(item.findViewById(R.id.detail_header));
                    changeMaxLinesForDetailInfo(item, isPanelExpand());
                }
            }
        } catch (Exception ex) {
            FakturaApp.crashlytics.recordException(ex);
        }
    }

    /**
     * ANCHORED and EXPANDED count as expanded; COLLAPSED, HIDDEN and DRAGGING do not.
     */
    private boolean isPanelExpand() {
        SlidingUpPanelLayout.PanelState panelState = slidingPanel.getPanelState();
        return panelState == SlidingUpPanelLayout.PanelState.ANCHORED ||
                panelState == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    /**
     * With a group open, the title shows the formatted group size. Otherwise it is chosen in
     * order: collapsed, then a named place, then own location, then a plain map label.
     */
    public void changeTitle() {
        if (addlPoints == null) {
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                title.setText(R.string.list_results);
            } else if (!TextUtils.isEmpty(host.getPlaceName())) {
                title.setText(String.format("%s %s", title.getContext().getString(R.string.list_nearest_to),
                        host.getPlaceName()));
            } else if (host.hasMyLocation()) {
                title.setText(R.string.list_nearest);
            } else {
                title.setText(R.string.map);
            }
        } else {
            title.setText(String.format(title.getContext().getString(R.string.cluster_group_snippet),
                    NumberUtils.formatInteger(addlPoints.size())));
        }
    }

    /**
     * The title is overridden only for the main set while the panel is open, so a collapsed panel
     * or an open group keeps its title.
     */
    public void changeTitleForNearest() {
        if (addlPoints == null && isPanelExpand()) {
            title.setText(R.string.list_nearest);
        }
    }

    /** Отображение panel-а в виде ожидания данных */
    public void showProgress() {
        // After showListOrDetail makes the list and its empty view visible, both are hidden again,
        // so only the spinner remains.
        addlPoints = null;

        this.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);

        showListOrDetail(true);

        listView.setVisibility(View.GONE);
        listView.getEmptyView().setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
    }

    /** Отображение panel-а со списком в основной таблице банкоматов/офисов */
    public void showMainList() {
        addlPoints = null;

        this.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);

        showListOrDetail(true);

        // The adapters are rebuilt on the main set, and the pager starts again from its first
        // page.
        setAdapters();
    }

    /** Отображение свёрнутого panel-а со списком основной таблицы банкоматов/офисов */
    public void showAddressList() {
        addlPoints = null;

        showListOrDetail(true);

        setAdapters();

        // Collapsing is deferred 2 ms, until after the list and adapters are set up.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                SlidingPanelHelper.this.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }, 2);
    }

    /** Показ детальной информации по выбранной точке */
    public void onPointClick(InputPoint point, boolean detail) {
        // The point is looked up in the main list even when a group is open, and a point that is
        // absent gives -1. The boolean is passed on as the fromMap flag.
        final int position = points.indexOf(point);
        onPointClick(position, detail);
    }

    /**
     * Показ детальной информации по выбранной точке
     *
     * @param position Позиция точки в списке
     * @param fromMap  true - Признак того, что клик был по маркеру, а не по элементу списка
     */
    private void onPointClick(final int position, boolean fromMap) {
        actionFromMap = fromMap;

        // A marker click while a group is open leaves the group and rebuilds the adapters on
        // points, so position indexes the main list.
        if (fromMap && addlPoints != null) {
            addlPoints = null;
            setAdapters();
        }

        currentFocus = position;

        viewPager.setCurrentItem(position, false);  //после установки адаптеров, страница сбрасывается на первую => сразу переносим на нужную

        // Saved for onBackPressed, before the panel switches to the detail view.
        this.listWasAnchored = this.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED;

        showListOrDetail(false);

        // Deferred 5 ms so that the pager can create the selected page before its header is looked
        // up by tag.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                setDetailDragView(position);
            }
        }, 5);
    }

    /**
     * Shows the group as the list and collapses the panel. Back then leaves the group through the
     * addlPoints branch of onBackPressed.
     */
    public void onGroupClick(List<InputPoint> subList) {
        isFirstShowPanel = false;
        actionFromMap = true;
        addlPoints = subList;

        //показываем список точек группы и сворачиваем панель
        showListOrDetail(true);
        this.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        setAdapters();
    }

    /**
     * Переключение панели между списком и детальной информацией
     *
     * @param showList true - показать страницу списка, false - типа detail
     */
    private void showListOrDetail(boolean showList) {
        if (showList) {
            // Showing the list drops the focus, so changeCamera does nothing until a point is
            // chosen again.
            currentFocus = -1;
            slidingPanel.setDragView(title);
            listView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            // Child 0 is the content behind the panel; its bottom padding matches the collapsed
            // panel height.
            slidingPanel.getChildAt(0).setPadding(0, 0, 0, titleHeight); //фон основной страницы
            slidingPanel.setPanelHeight(titleHeight);
            changePanelPadding(slidingPanel.getChildAt(1));
            changeTitle();
        } else {
            slidingPanel.setDragView(viewPager);
            viewPager.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            slidingPanel.setPanelHeight(detailHeight);  //при последующем расширении панели
            slidingPanel.getChildAt(0).setPadding(0, 0, 0, detailHeight);   //фон основной страницы
            changePanelPadding(slidingPanel.getChildAt(1));
        }

        // The empty view depends only on the main points, even while a group is shown.
        listView.getEmptyView().setVisibility(points == null || points.isEmpty() ? View.VISIBLE : View.GONE);
        progress.setVisibility(View.GONE);
    }

    /** Установка адаптеров во viewPager и listView */
    private void setAdapters() {
        // Both adapters get the same list, so a list position and a page index refer to the same
        // point.
        listView.setAdapter(new MapListAdapter(listView.getContext(), addlPoints == null ? points : addlPoints));
        viewPager.setAdapter(new PointsAdapter(host.getChildFragmentManager(), addlPoints == null ? points : addlPoints));
    }

    public void invalidateAdapters() {
        // Does nothing before the first setAdapters, and only the list is refreshed, not the
        // pager.
        if (listView.getAdapter() != null) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            listView.invalidateViews();
        }
    }

    public boolean calculateDistance(Location location) {
        if (points != null && points.size() != 0) {
            // One Location object is reused for every point, and distanceTo gives meters. Sorting
            // then reorders points in place by InputPoint's natural order, and a pager adapter
            // built on points sees that new order.
            Location temp = new Location("db");
            for (InputPoint point : points) {
                temp.setLatitude(point.getMapPosition().latitude);
                temp.setLongitude(point.getMapPosition().longitude);
                point.setDistance(temp.distanceTo(location));
            }
            Collections.sort(points);
            return true;
        }
        return false;
    }

    /**
     * Returns false when there are no points; otherwise it marks every distance with -1.0 and
     * returns true.
     */
    public boolean clearDistance() {
        if (points != null && points.size() != 0) {
            for (InputPoint point : points) {
                point.setDistance(-1.0);
            }
            return true;
        }
        return false;
    }

    public boolean onBackPressed() {
        // On a detail page that came from the map and is open, back only collapses the panel.
        // Otherwise the list returns. It collapses at once for a marker outside a group; in any
        // other case, after 300 ms, it goes back to ANCHORED or EXPANDED, as listWasAnchored says.
        if (viewPager.getVisibility() == View.VISIBLE) {
            final SlidingUpPanelLayout.PanelState state = slidingPanel.getPanelState();
            if (actionFromMap && (state == SlidingUpPanelLayout.PanelState.EXPANDED ||   //не раскрываем для маркеров на карте
                    state == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                showListOrDetail(true);

                if (actionFromMap && addlPoints == null) {
                    //клик на карте, сразу сворачиваем панель
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    //анимация с задержкой
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            slidingPanel.setPanelState(listWasAnchored ?
                                    SlidingUpPanelLayout.PanelState.ANCHORED : SlidingUpPanelLayout.PanelState.EXPANDED);
                        }
                    }, 300);
                }
            }
            return true;
        } else if (addlPoints != null) {
            addlPoints = null;
            setAdapters();
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            showListOrDetail(true);
            return true;
        }
        return false;
    }

    public ArrayList<InputPoint> getPoints() {
        return points;
    }

    /**
     * Only the reference changes; the adapters keep the old list until a show method rebuilds
     * them.
     */
    public void setPoints(ArrayList<InputPoint> points) {
        this.points = points;
    }

    public int getTotalHeight() {
        // Zero until the panel has been measured.
        return slidingPanel.getMeasuredHeight();
    }

    /**
     * Builds one detail fragment per point, passing its index and whether the panel is open at the
     * moment the page is created.
     */
    private class PointsAdapter extends FragmentStatePagerAdapter {

        private List<InputPoint> list;

        PointsAdapter(FragmentManager fragmentManager, List<InputPoint> list) {
            super(fragmentManager);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return PoiDetailFragment.newInstance(list.get(position), position,
                    SlidingPanelHelper.this.isPanelExpand());
        }

        @Override
        public int getCount() {
            // A null list gives zero pages.
            return list == null ? 0 : list.size();
        }
    }

    /**
     * Implemented by the screen that holds the map. The helper uses it for the child fragment
     * manager, camera moves, the place name and the own-location check.
     */
    public interface Host {

        Context getContext();
        FragmentManager getChildFragmentManager();

        void routeTo(InputPoint point);
        void animateCamera(InputPoint point, boolean detailVisible);
        boolean hasMyLocation();
        String getPlaceName();

    }
}
