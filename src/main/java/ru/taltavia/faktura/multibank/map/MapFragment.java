package ru.taltavia.faktura.multibank.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.fragment.BeforeLoginDataDroidFragment;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.PermissionUtils;

/**
 * Базовая карта точек (отделения/банкоматы, места скидок) на Google Maps: метки с группировкой,
 * панель со списком и деталями точек, поиск по точкам и местам, маршрут до точки.
 */
public abstract class MapFragment extends BeforeLoginDataDroidFragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener, SlidingPanelHelper.Host,
        MapSearchFragment.SearchInterface, RouteFragment.RouteListener, BackInterface {

    // размер ячейки экрана, точки в которой объединяются в одну метку
    private static final int CLUSTER_CELL = Metrics.dpToPx(48);

    protected Filter filter;
    // карта показана пользователю
    protected boolean isVisible;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private GoogleMap map;
    private SlidingPanelHelper panelHelper;
    private Polyline route;
    private String searchString;
    private String placeName;
    private int loadId;

    /**
     * Точки из локальной базы по {@link #filter}
     *
     * @param sortByName сортировать по названию (расстояние до точек неизвестно)
     */
    public abstract ArrayList<InputPoint> getPointsFromBD(boolean sortByName);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        panelHelper = new SlidingPanelHelper(this, (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout),
                savedInstanceState);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
        PermissionUtils.requestLocation(getActivity());
        return view;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        if (PermissionUtils.permissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            map.setMyLocationEnabled(true);
        }
        map.setOnMarkerClickListener(this);
        map.setOnCameraIdleListener(this);
        showAllPoints();
    }

    /**
     * Загружает точки по фильтру в фоне и показывает их на карте и в панели
     */
    public void updatePoints(Filter filter) {
        this.filter = filter;
        placeName = null;
        if (panelHelper != null) {
            panelHelper.showProgress();
        }
        final int currentLoad = ++loadId;
        final boolean sortByName = !hasMyLocation();
        new Thread(() -> {
            ArrayList<InputPoint> points = getPointsFromBD(sortByName);
            mainHandler.post(() -> {
                if (currentLoad == loadId && panelHelper != null && getView() != null) {
                    setPoints(points);
                }
            });
        }).start();
    }

    private void setPoints(ArrayList<InputPoint> points) {
        panelHelper.setPoints(points);
        Location location = FakturaApp.getLastKnownLocation();
        if (location != null) {
            panelHelper.calculateDistance(location);
        }
        panelHelper.showAddressList();
        showAllPoints();
    }

    // Камера на ближайшие к пользователю точки или на все точки
    private void showAllPoints() {
        List<InputPoint> points = panelHelper == null ? null : panelHelper.getPoints();
        if (map == null || points == null || points.isEmpty()) {
            drawMarkers();
            return;
        }
        Location location = FakturaApp.getLastKnownLocation();
        if (location != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), MapConstants.MY_ZOOM));
        } else if (points.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0).getMapPosition(), MapConstants.DEFAULT_ZOOM));
        } else {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (InputPoint point : points) {
                bounds.include(point.getMapPosition());
            }
            View view = getView();
            int width = view == null || view.getWidth() == 0 ? Metrics.getDisplayWidth() : view.getWidth();
            int height = view == null || view.getHeight() == 0 ? Metrics.getDisplayHeight() : view.getHeight();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), width, height, CLUSTER_CELL));
        }
        drawMarkers();
    }

    @Override
    public void onCameraIdle() {
        drawMarkers();
    }

    /**
     * Метки точек видимой части карты: точки, близкие на экране, объединяются в одну метку с их числом
     */
    private void drawMarkers() {
        if (map == null) {
            return;
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        List<InputPoint> points = panelHelper.getPoints();
        if (points == null) {
            return;
        }
        Projection projection = map.getProjection();
        LatLngBounds visible = projection.getVisibleRegion().latLngBounds;
        Map<Long, List<InputPoint>> cells = new LinkedHashMap<>();
        for (InputPoint point : points) {
            if (!visible.contains(point.getMapPosition())) {
                continue;
            }
            point.screenPosition = projection.toScreenLocation(point.getMapPosition());
            Point cell = new Point(point.screenPosition.x / CLUSTER_CELL, point.screenPosition.y / CLUSTER_CELL);
            long key = ((long) cell.x << 32) | (cell.y & 0xffffffffL);
            List<InputPoint> group = cells.get(key);
            if (group == null) {
                cells.put(key, group = new ArrayList<>());
            }
            group.add(point);
        }
        for (List<InputPoint> group : cells.values()) {
            InputPoint first = group.get(0);
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(first.getMapPosition())
                    .icon(MarkerCluster.getClusterBitmap(group.size(), first.getType())));
            marker.setTag(group.size() == 1 ? first : group);
            markers.add(marker);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onMarkerClick(Marker marker) {
        Object tag = marker.getTag();
        if (tag instanceof InputPoint) {
            panelHelper.onPointClick((InputPoint) tag, true);
        } else if (tag instanceof List) {
            panelHelper.onGroupClick((List<InputPoint>) tag);
        }
        return true;
    }

    @Override
    public void animateCamera(InputPoint point, boolean detailVisible) {
        if (map == null) {
            return;
        }
        // точка в видимой над панелью части карты
        int panelHeight = detailVisible
                ? (int) (panelHelper.getTotalHeight() * SlidingPanelHelper.ANCHOR_POINT)
                : panelHelper.getDetailHeight();
        map.setPadding(0, 0, 0, panelHeight);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(point.getMapPosition(),
                Math.max(map.getCameraPosition().zoom, MapConstants.DEFAULT_ZOOM)));
    }

    @Override
    public boolean hasMyLocation() {
        return FakturaApp.getLastKnownLocation() != null;
    }

    @Override
    public String getPlaceName() {
        return placeName;
    }

    // Экран, которому возвращается результат диалогов и поиска (родительский для встроенной карты)
    private Fragment getResultTarget() {
        Fragment parent = getParentFragment();
        return parent != null ? parent : this;
    }

    @Override
    public void routeTo(InputPoint point) {
        DialogFragment dialog = RouteFragment.newInstance(hasMyLocation(), point.getMapPosition());
        dialog.setTargetFragment(getResultTarget(), 42);
        showDialog(dialog);
    }

    /**
     * Маршрут от пользователя до точки на этой карте
     */
    @Override
    public void sendRouteToRequest(LatLng position) {
        Location location = FakturaApp.getLastKnownLocation();
        if (map == null || location == null) {
            return;
        }
        LatLng from = new LatLng(location.getLatitude(), location.getLongitude());
        if (route != null) {
            route.remove();
        }
        route = map.addPolyline(new PolylineOptions().add(from, position));
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds.Builder().include(from).include(position).build(), CLUSTER_CELL));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isVisible) {
            inflater.inflate(R.menu.search_fake, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            Fragment search = MapSearchFragment.newInstance(panelHelper.getPoints(),
                    FakturaApp.getLastKnownLocation(), searchString);
            Fragment host = getResultTarget();
            search.setTargetFragment(host, 42);
            addToBackStack(search, host);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void changeVisibility(boolean visible) {
        isVisible = visible;
        invalidateOptionsMenu();
    }

    /**
     * Выбор в поиске: точка карты или место, от которого считается расстояние до точек
     */
    @Override
    public void onItemClick(Object object) {
        if (object instanceof InputPoint) {
            InputPoint point = (InputPoint) object;
            panelHelper.onPointClick(point, true);
            animateCamera(point, false);
        } else if (object instanceof PlaceObject) {
            PlaceObject place = (PlaceObject) object;
            placeName = place.getName();
            Location location = new Location("place");
            location.setLatitude(place.getMapPosition().latitude);
            location.setLongitude(place.getMapPosition().longitude);
            panelHelper.calculateDistance(location);
            panelHelper.showMainList();
            if (map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getMapPosition(), MapConstants.DEFAULT_ZOOM));
            }
        }
    }

    @Override
    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public boolean customBackBehaviour() {
        return isVisible && panelHelper != null && panelHelper.onBackPressed();
    }

    @Override
    public ViewStateInterface getViewState() {
        return null;
    }
}
