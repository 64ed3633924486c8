/*
 * Shows search results for businesses as clustered markers on a Mapbox map, with a horizontal card
 * list that stays in step with the selected marker. resetShowcase wires the observers, list and
 * search box and asks the view model to refresh. onStyleLoaded builds the GeoJSON source and
 * layers, then reloads whenever the camera settles far enough away. Each successful search
 * replaces the cards and diffs the new businesses against `businesses`, adding or removing
 * features in `featureCollection` and pushing it to "geo_json_source". Map taps and list snaps
 * both go through handleMarkerClick, which swaps marker icons and keeps
 * `selectedBusiness`/`selectedBusinessId` in step with the source.
 */
package ir.welveto.app.app.businessmap

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.expressions.Expression.all
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.gte
import com.mapbox.mapboxsdk.style.expressions.Expression.has
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.lt
import com.mapbox.mapboxsdk.style.expressions.Expression.toNumber
import com.mapbox.mapboxsdk.style.expressions.Expression.toString
import ir.welveto.app.R
import ir.welveto.app.app.chat.NoOpCallback
import ir.welveto.app.app.base.MapBaseFragment
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.search.map.BusinessItem
import ir.welveto.app.app.components.widgets.MyTagView.TagItem
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.DebouncedTextWatcher
import ir.welveto.app.helpers.MarkerIconFactory
import ir.welveto.app.helpers.SimpleTextWatcher
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JSearchBusinessDetail
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResSearchResult
import ir.welveto.app.util.diffLists
import ir.welveto.app.util.enableMyLocation
import ir.welveto.app.util.hideSoftInputInActivity
import ir.welveto.app.util.moveCamera
import ir.welveto.app.util.visibleRegionRadius
import kotlinx.android.synthetic.main.fragment_businesses_on_map.*

class BusinessesOnMapFragment : MapBaseFragment(), MapboxMap.OnMapClickListener {
    // Set on the first card tap and cleared 500 ms later by `handler`, so quick repeated taps open
    // the detail screen only once.
    private var suppressItemClick: Boolean = false

    override fun getLayoutId() = R.layout.fragment_businesses_on_map

    // Lazily created and scoped to this fragment, so it lives as long as the fragment does, even
    // when the fragment's view is rebuilt.
    internal val viewModel by lazy {
        ViewModelProviders.of(this).get(BusinessesOnMapViewModel::class.java)
    }

    override fun getScreenNameRes(): Int = R.string.screen_businesses_on_map


    // Outer adapter for the card list. setupAdapterListeners puts businessItemAdapter into it at
    // index 0, and replaceAdapterItems fills that inner adapter.
    private val businessAdapter = com.mikepenz.fastadapter.FastAdapter<BusinessItem>()
    private val businessItemAdapter by lazy {
        com.mikepenz.fastadapter.adapters.ItemAdapter<BusinessItem>()
    }

    // Working set of all marker features. Its feature list is changed in place and then pushed
    // with setGeoJson, so it must always match `businesses`.
    private var featureCollection: FeatureCollection = FeatureCollection.fromFeatures(ArrayList())
    // Businesses that currently have a marker. It is the old side of the diff in showResults, so
    // addMarkers and removeMarkers must keep it exact.
    private var businesses: ArrayList<JSearchBusinessDetail> = arrayListOf()
    // Feature property keys that findFeatureAtPoint treats as clickable. Mapbox clusters carry
    // "cluster", and toFeatureCollection gives each business feature "business-id".
    private val clusterKeys: ArrayList<String> = arrayListOf("cluster", "business-id")

    // Assigned only in setupMapLayers. handleClusterClick reads it, so layers must be set up
    // before any cluster can be tapped.
    private lateinit var geoJsonSource: GeoJsonSource
    // Camera target at the previous idle. It is null until the first idle, which then counts as a
    // distance of 0.
    private var lastLatLng: LatLng? = null
    private var selectedBusiness: JSearchBusinessDetail? = null
    // An empty string marks that nothing is selected. handleMarkerClick, clearMarkers and
    // removeMarkers always change it together with selectedBusiness.
    private var selectedBusinessId: String = ""

    // Runs only the delayed release of suppressItemClick. onDestroy clears it.
    private val handler = Handler()
    // Cards scroll horizontally. LinearSnapHelper settles one card in place, and
    // BusinessScrollListener reports that card through onBusinessSnapped.
    private fun setupRecyclerView() {
        rv_business_list.apply {
            val layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.HORIZONTAL, false)
            this.layoutManager = layoutManager
            androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(this)

            // With no item animator, replacing all cards on each search does not play change
            // animations.
            itemAnimator = null
            adapter = businessAdapter
            addOnScrollListener(BusinessScrollListener(layoutManager, this@BusinessesOnMapFragment))


        }
    }

    private var searchDebouncer: DebouncedTextWatcher? = null

    // Removes the elevation of the nav bar and tag container, then re-attaches the debounced
    // search watcher.
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        androidx.core.view.ViewCompat.setElevation(navBar, 0f)
        androidx.core.view.ViewCompat.setElevation(tagViewContainer, 0f)
        attachSearchWatcher()
    }

    // Runs once the map style exists. Layers are added first, so "geo_json_source" is in place
    // before any search result tries to update it.
    override fun onStyleLoaded(map: MapboxMap, style: Style) {
        map.addOnMapClickListener(this)

        setupMapLayers()

        // Starts at the stored user location at zoom 14. Without a stored location, the camera
        // starts at 0,0.
        val userLocation = MySharedPref(appContext!!).userLocationData?.latLng
        map.moveCamera(
            userLocation?.latitude ?: 0.0,
            userLocation?.longitude ?: 0.0,
            14.0
        )
        // LatLng.distanceTo measures metres, so a pan of 5 m keeps the current results and a pan
        // of 50 m starts a new search. The first idle never reloads, because the load at the end
        // of this method already covers it.
        map.addOnCameraIdleListener(MapboxMap.OnCameraIdleListener {
            // reload only after the camera moved noticeably from the last position
            val distance = if (lastLatLng != null) {
                map.cameraPosition.target?.distanceTo(lastLatLng!!)!!
            } else {
                0.0
            }
            lastLatLng = map.cameraPosition.target
            if (distance > 10) {
                loadBusinessesInView(true)
            }
        })
        map.addOnCameraMoveListener(NoOpCallback)
        // Returns true so that taps on annotation markers are consumed. Business markers are
        // symbol features and are handled in onMapClick.
        map.setOnMarkerClickListener(MapboxMap.OnMarkerClickListener {
            if (Log.isLoggable(logTag(), Log.WARN)) {
                "marker clicked"
            }
            true
        })
        activity?.let {
            map.enableMyLocation(
                it,
                8,
                my_location_btn,
                style
            )
        }
        val ui = map.uiSettings
        ui.setCompassGravity(Gravity.TOP or Gravity.START)
        // Zoom can never drop below 11. That zoom value is also what loadBusinessesInView sends as
        // the search radius.
        map.setMinZoomPreference(11.0)
        loadBusinessesInView(true)
    }

    // Reads the service id from the arguments. It falls back to "all", which loadBusinessesInView
    // sends as no category. Observers and views are set up before refresh so the first results
    // have somewhere to go.
    override fun resetShowcase() {
        super.resetShowcase()
        viewModel.selectedCategory = (arguments?.getString("bundle_key_service_id", "all")) ?: "all"
        observeSearchResults()
        observeTags()
        observeFilters()
        setupRecyclerView()
        setupAdapterListeners()
        setupSearchViews()
        viewModel.refresh()
    }

    // Removing the watcher first keeps it from being attached twice. Text changes during the first
    // 1000 ms are not debounced into a search. The watcher attached is whatever searchDebouncer
    // holds when the delay ends.
    private fun attachSearchWatcher() {
        et_search?.removeTextChangedListener(searchDebouncer)
        Handler().postDelayed({
            et_search?.addTextChangedListener(searchDebouncer)
        }, 1000)

    }

    override fun getMapView(): MapView = mapView

    // Routes a tap by the property key that findFeatureAtPoint matched. Any other key is ignored.
    private val clusterClickListener: (LatLng, String, Feature) -> Unit = { point: LatLng, foundKey: String, feature: Feature ->
        when (foundKey) {
            "business-id" -> handleMarkerClick(feature, point)
            "cluster" -> handleClusterClick(feature, point)
            else -> {

            }
        }
    }

    // Changes the stored feature, found by id, rather than the rendered one passed in, because
    // only featureCollection is pushed back to the source. Tapping the selected marker again only
    // scrolls the list. Example: if A is selected and B is tapped, A gets "marker-<service>" back,
    // B gets "selected-marker-<service>", and selectedBusinessId becomes B's id.
    private fun handleMarkerClick(feature: Feature, point: LatLng) {
        // Requires a loaded style. onBusinessSnapped checks for it before calling here.
        val style = getMapInstance()?.style!!
        val shopSource = style.getSource("geo_json_source") as GeoJsonSource
        val currentFeature = featureCollection.features()?.firstOrNull { feature.id() == it.id() }
        if (currentFeature?.properties() != null) {
            val properties = currentFeature.properties()!!
            val id = currentFeature.id()!!
            scrollToBusiness(id)
            if (selectedBusinessId == "") {
                businesses.firstOrNull { it.id == id }?.let { business ->
                    properties.addProperty("marker-icon", selectedMarkerIconId(business))
                    shopSource.setGeoJson(featureCollection)
                    selectedBusiness = businesses.firstOrNull { id == it.id }
                    selectedBusinessId = id
                }
            } else if (selectedBusinessId != id) {
                selectedBusiness?.let { business ->
                    featureCollection.features()?.find { it.id() == business.id }?.let {
                        it.properties()?.addProperty("marker-icon", markerIconId(business))
                    }
                }
                businesses.firstOrNull { it.id == id }?.let { business ->
                    properties.addProperty("marker-icon", selectedMarkerIconId(business))
                    shopSource.setGeoJson(featureCollection)
                    shopSource.setGeoJson(featureCollection)
                    selectedBusiness = businesses.firstOrNull { id == it.id }
                    selectedBusinessId = id
                }
            }
        }

    }

    /** Selects the marker of the business card the list came to rest on (BusinessScrollListener). */
    internal fun onBusinessSnapped(position: Int) {
        // Snaps can arrive before the style loads. Without this check, handleMarkerClick's
        // non-null style access would throw.
        if (getMapInstance()?.style == null) return
        // Goes from the snapped card position to its business id, then to the feature with the
        // same id. The method stops quietly if either lookup fails.
        val id = businessAdapter.getItem(position)?.data?.id ?: return
        val feature = featureCollection.features()?.firstOrNull { it.id() == id } ?: return
        // Only point features can be selected. The point is built here just to satisfy
        // handleMarkerClick's signature.
        val point = (feature.geometry() as? Point)?.let { LatLng(it.latitude(), it.longitude()) } ?: return
        handleMarkerClick(feature, point)
    }

    // Eases the camera to the zoom at which the tapped cluster splits, plus 0.15. Example: an
    // expansion zoom of 12 targets 12.15. Only Error throwables are caught and printed.
    private fun handleClusterClick(feature: Feature, point: LatLng) {
        try {
            val zoom = geoJsonSource.getClusterExpansionZoom(feature)
            zoom.let {
                val zoomAdditional = it.toDouble().plus(0.15)
                try {
                    moveCameraTo(point, zoomAdditional)
                } catch (e: Error) {
                    e.printStackTrace()
                }
            }
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    // Uses the second argument as the absolute target zoom. The camera eases there over 500 ms.
    private fun moveCameraTo(point: LatLng, zoomAdditional: Double) {
        val position = CameraPosition.Builder()
            .target(point)
            .zoom(zoomAdditional)
            .build()
        getMapInstance()?.easeCamera(CameraUpdateFactory.newCameraPosition(position), 500, true)
    }

    // Does nothing if the style is missing. That leaves geoJsonSource unassigned.
    private fun setupMapLayers() {
        val style = style ?: return
        //setup clustered data source
        geoJsonSource = GeoJsonSource(
            "geo_json_source",
            featureCollection,
            GeoJsonOptions().apply {
                // Points cluster up to zoom 13 within a 25-pixel radius. Above zoom 13, every
                // business shows as its own marker.
                withCluster(true)
                withClusterMaxZoom(13)
                withClusterRadius(25)
            }
        )
        style.addSource(geoJsonSource)

        // Each feature names its image under "marker-icon". Those names must match what
        // registerMarkerImage registered with addImage.
        val unClustered = SymbolLayer("un_clustered_points", "geo_json_source")
        unClustered.setProperties(
            PropertyFactory.iconImage(get("marker-icon")),
            PropertyFactory.iconSize(1f),
            PropertyFactory.textAllowOverlap(false),
            PropertyFactory.textIgnorePlacement(false),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true)
        )
        style.addLayer(unClustered)

        // Each row is a minimum point count and a colour. Listing the rows from high to low lets
        // each layer use the previous row as its exclusive upper bound.
        val layers = arrayOf(
            intArrayOf(100, Color.parseColor(getString(R.color.background_orange))),
            intArrayOf(20, Color.parseColor(getString(R.color.background_orange))),
            intArrayOf(2, Color.parseColor(getString(R.color.background_orange)))
        )


        // Creates layers cluster-0, cluster-1 and cluster-2 with radii 20, 21 and 22.
        for (i in 0 until layers.size) {
            val circleLayer = CircleLayer("cluster-$i", "geo_json_source")
            circleLayer.setProperties(
                PropertyFactory.circleColor(layers[i][1]),
                PropertyFactory.circleRadius((20 + i).toFloat()),
                PropertyFactory.fillAntialias(true),
                PropertyFactory.textAllowOverlap(false),
                PropertyFactory.textIgnorePlacement(false),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true)
            )


            val pointCount = toNumber(get("point_count"))

            // Layer 0 takes counts of 100 or more. Each later layer takes counts from its own
            // minimum up to, but not including, the previous minimum. Example: a cluster of 35
            // matches only cluster-1 (35 ≥ 20 and 35 < 100).
            circleLayer.setFilter(
                if (i == 0) {
                    all(
                        has("point_count"),
                        gte(pointCount, literal(layers[i][0]))
                    )
                } else {
                    all(
                        has("point_count"),
                        gte(pointCount, literal(layers[i][0])),
                        lt(pointCount, literal(layers[i - 1][0]))
                    )
                }
            )
            style.addLayer(circleLayer)
        }

        // Only cluster features have point_count, so only clusters get a label. It is added last,
        // so it draws above the circles.
        val count = SymbolLayer("count", "geo_json_source")
        count.setProperties(
            PropertyFactory.textField(toString(get("point_count"))),
            PropertyFactory.textSize(13f),
            PropertyFactory.textFont(arrayOf("IRANYekanWeb Regular")),
            PropertyFactory.textColor(Color.WHITE),
            PropertyFactory.textIgnorePlacement(true),
            PropertyFactory.textAllowOverlap(true)
        )
        style.addLayer(count)
    }

    // Calls resetContainer(0) each time the fragment is shown again. openBusinessDetail calls
    // resetContainer(1).
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            (activity as MainActivity).resetContainer(0)
        }
    }

    // Returns false so the map still handles the click after the feature lookup.
    override fun onMapClick(point: LatLng): Boolean {
        findFeatureAtPoint(point, clusterKeys, clusterClickListener)
        return false
    }

    // Projects the tap to screen pixels and queries every rendered feature there. The first
    // property key that appears in layerIds wins. That key is passed to clickListener and
    // returned, or null is returned if no feature has such a key. Despite the parameter name, the
    // match is on property keys, not layer ids.
    private fun findFeatureAtPoint(point: LatLng, layerIds: List<String>, clickListener: (LatLng, String, Feature) -> Unit): String? {
        // convert the point to its screen location before querying the rendered features
        val map = getMapInstance()!!
        map.let {
            val pixel = it.projection?.toScreenLocation(point)
            val features = it.queryRenderedFeatures(pixel!!)
            for (feature: Feature in features) {
                val properties = feature.properties() ?: continue
                for ((key, _) in properties.entrySet()) {
                    val id = layerIds.firstOrNull { it == key }
                    if (id != null) {
                        clickListener(point, id, feature)
                        return id
                    }
                }

            }
            return null
        }
    }

    private fun observeSearchResults() {
        // getContentIfNotHandled lets each event run only once, so re-observing the LiveData does
        // not redraw markers twice. The category tags are refreshed on every new event, whatever
        // its result.
        viewModel.searchResult.observe(viewLifecycleOwner, Observer {
            it?.let { event ->
                event.getContentIfNotHandled()?.let { apiResult ->
                    refreshTagView()
                    when (apiResult) {
                        is ApiResult.Loading -> {
                            map_progress.visibility = View.VISIBLE

                        }
                        is ApiResult.Success -> {
                            map_progress.visibility = View.GONE
                            showResults(apiResult.response.result)
                        }
                        is ApiResult.Error -> {
                            map_progress.visibility = View.GONE
                        }
                        else -> {}
                    }
                }
            }
        })
    }

    private fun observeFilters() {
        // Only filters with type 2 become filter tags. An empty or failed result leaves the
        // current tags as they are.
        viewModel.filterRepository.filtersLiveData.observe(viewLifecycleOwner, Observer { apiResult ->
            when (apiResult) {
                is ApiResult.Success -> {
                    val filters = apiResult.response.result?.filters?.filter { it.type == 2 }
                    if (filters?.isNotEmpty() == true) {
                        setupFilterTags(viewModel.toTagItems(ArrayList(filters)))
                    }
                }
                else -> {}
            }
        })
    }

    private fun observeTags() {
        // An empty list is ignored, so the current service tags stay.
        viewModel.tagItems?.observe(viewLifecycleOwner, Observer<ArrayList<TagItem>> {
            if (it.isNotEmpty()) {
                setupServiceTags(it)
            }
        })
    }

    // Expects both result and its data to be non-null. The cards are replaced at once, but the
    // markers change only inside the posted block, after the list has been laid out. An empty
    // result clears every marker and the selection.
    private fun showResults(result: JResSearchResult?) {
        val items = result!!.data!!
        if (Log.isLoggable(logTag(), Log.WARN)) {
            "items size-> ${items.size}"
        }
        replaceAdapterItems(items)

        if (items.size > 0) {
            rv_business_list?.post {
                rv_business_list.run {
                    animateShow(this)
                    val newList = items.toList()
                    // Diffs `businesses` against the new list. Images are registered before
                    // features are added, so each new feature's marker-icon name already exists in
                    // the style.
                    businesses.diffLists(newList) { _, added, removed ->
                        if (Log.isLoggable(logTag(), Log.WARN)) {
                            "businessList size : ${businesses.size}"
                        }
                        if (Log.isLoggable(logTag(), Log.WARN)) {
                            "post compare added: ${added.size} removed: ${removed.size} "
                        }
                        registerMarkerImages(added)
                        addMarkers(added)
                        removeMarkers(removed)
                    }

                }
            }
        } else {
            clearMarkers()
        }

    }

    // Service ids whose marker images are already in the style. A business without a service is
    // stored as "".
    private val addedMarkerServiceIds: ArrayList<String> = arrayListOf()

    // Registers images once per service id, including across repeats within one list, because
    // registerMarkerImage records the id. A business with no service id is registered every time.
    fun registerMarkerImages(items: List<JSearchBusinessDetail>) {
        items.forEach { business ->
            val serviceId = business.properService?.id
            if (serviceId == null || !addedMarkerServiceIds.contains(serviceId)) {
                registerMarkerImage(business)
            }
        }
    }

    // Clears the feature list in place. That list is the one featureCollection was built from, so
    // pushing the collection empties the source.
    private fun clearMarkers() {
        featureCollection.features()?.clear()
        val shopSource = style!!.getSource("geo_json_source") as GeoJsonSource
        shopSource.setGeoJson(featureCollection)
        businesses.clear()
        selectedBusiness = null
        selectedBusinessId = ""

    }

    // Looks up the position by the hash code of the business id. This finds a card only if
    // BusinessItem uses that value as its identifier.
    fun scrollToBusiness(id: String) {
        val position = businessAdapter.getPosition(id.hashCode().toLong())
        rv_business_list.scrollToPosition(position)
    }

    // Rebuilds features for the removed businesses only to get their ids. Then it drops stored
    // features with a matching id and pushes the rest. If the selected business is among those
    // removed, the selection is cleared too.
    private fun removeMarkers(businesess: List<JSearchBusinessDetail>) {
        if (Log.isLoggable(logTag(), Log.WARN)) {
            "removeMarkers:featureCollection size: ${featureCollection.features()?.size} "
        }
        businesess.toFeatureCollection().features()?.let {
            if (Log.isLoggable(logTag(), Log.WARN)) {
                "features to be removed size: ${it.size} "
            }
            // Features are matched against ones rebuilt from the removed businesses, using the
            // feature id.
            featureCollection.features()?.removeAll { feature -> it.any { removed -> removed.id() == feature.id() } }

            val shopSource = style!!.getSource("geo_json_source") as GeoJsonSource
            if (Log.isLoggable(logTag(), Log.WARN)) {
                "removeMarkers:featureCollection size after removing: ${featureCollection.features()?.size} "
            }
            shopSource.setGeoJson(featureCollection)
        }
        businesses.removeAll(businesess)
        if (businesess.any { it.id == selectedBusinessId }) {
            selectedBusiness = null
            selectedBusinessId = ""
        }
    }

    // Appends features without checking for duplicates. It relies on the diff in showResults to
    // pass only new businesses.
    private fun addMarkers(businesess: List<JSearchBusinessDetail>) {
        businesess.toFeatureCollection().features()?.let {
            featureCollection.features()?.addAll(it)

            val shopSource = style?.getSource("geo_json_source") as GeoJsonSource
            shopSource.setGeoJson(featureCollection)

        }
        businesses.addAll(businesess)
    }

    // Each feature uses the business id as its feature id and carries business-id and the normal
    // marker-icon name. A business without a location is placed at 0,0. Point.fromLngLat takes
    // longitude first.
    private fun List<JSearchBusinessDetail>.toFeatureCollection(): FeatureCollection {
        val features = arrayListOf<Feature>()
        forEach { business ->
            val jObject = JsonObject()
            jObject.addProperty("business-id", business.id)
            jObject.addProperty("marker-icon", markerIconId(business))
            features.add(Feature.fromGeometry(Point.fromLngLat(business.latLng()?.longitude ?: 0.0, business.latLng()?.latitude ?: 0.0, 0.0), jObject, business.id))
        }
        return FeatureCollection.fromFeatures(features)
    }

    private fun setupSearchViews() {
        // Shows the close icon while there is text and the search icon when the field is empty.
        et_search.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if ((s?.length ?: 0) > 0) {
                    tc_ic_search.setText(R.string.icon_close_circle_outline)
                } else {
                    tc_ic_search.setText(R.string.icon_search)
                }
            }
        })
        // Once typing pauses for the debounce interval, stores the text as the query and reloads
        // the visible area.
        searchDebouncer = object : DebouncedTextWatcher(2000) {
            override fun onDebouncedText(text: String?) {
                viewModel.query = text ?: ""
                loadBusinessesInView(true)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
            }
        }
        // The search key searches at once, but only for non-blank text. It is consumed either way,
        // and other actions pass through.
        et_search.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (!et_search.text.isNullOrBlank()) {
                        searchBusinesses(et_search.text.toString())
                    }
                    return true
                }
                return false
            }
        })

        // Cancels any pending debounced search before clearing the field, so the old text is not
        // searched after it is gone.
        tc_ic_search.setOnClickListener {
            searchDebouncer?.debounceTimer?.cancel()
            et_search.text?.clear()
        }
    }

    // Cancels the pending debounce so the same query is not loaded a second time, and hides the
    // keyboard before searching.
    private fun searchBusinesses(text: String?) {
        searchDebouncer?.debounceTimer?.cancel()
        activity?.hideSoftInputInActivity()
        viewModel.query = text ?: ""
        loadBusinessesInView(true)
    }

    // Adds a normal and a selected bitmap under names keyed by the service id, so businesses with
    // the same service share images. If the style is missing, the method returns before recording
    // the service, so it can be registered later.
    fun registerMarkerImage(business: JSearchBusinessDetail) {
        val style = style ?: return
        val service = business.properService
        val bitmap = MarkerIconFactory.instance
            .createMarkerBitmap(
                activity!!,
                service?.ic ?: "",
                isActive = false
            )
        val bitmapSelected = MarkerIconFactory.instance
            .createMarkerBitmap(
                activity!!,
                service?.ic ?: "",
                isActive = true
            )
        style.addImage(markerIconId(business), bitmap)
        style.addImage(selectedMarkerIconId(business), bitmapSelected)
        addedMarkerServiceIds.add(service?.id ?: "")
    }

    // When shouldLoadAll is false, the card list slides away and its items are cleared before the
    // new search runs. The camera target gives the centre, the zoom is sent as radius, and the
    // visible-region radius is sent as accuracy.
    private fun loadBusinessesInView(shouldLoadAll: Boolean) {
        getMap()?.let { map ->
            if (!shouldLoadAll) {
                rv_business_list.run {
                    animateHide(this) { businessItemAdapter.clear() }
                }
            }
            viewModel.search(
                lat = map.cameraPosition.target.latitude,
                lng = map.cameraPosition.target.longitude,
                radius = map.cameraPosition.zoom,
                accuracy = map.visibleRegionRadius(getMapView()).toFloat(),
                categoryID = if (viewModel.selectedCategory!!.toLowerCase() == "all") null else viewModel.selectedCategory,
                filterItems = viewModel.getSelectedFilters(tagView_filter.items)
            )

        }
    }

    // Works only on a laid-out view that is not already offset. Otherwise nothing happens and
    // onEnd never runs, so the adapter clear in loadBusinessesInView is skipped as well.
    private fun animateHide(v: View, onEnd: () -> Unit = {}) {
        if (v.height > 0 && v.translationY == 0f) {
            v.animate().apply {
                translationY(v.height.toFloat())
                duration = 100
                setListener(AnimateHideListener(onEnd))
                start()
            }
        }
    }

    // Slides the view back over 100 ms. It does nothing if the view is already in place.
    private fun animateShow(v: View, onEnd: () -> Unit = {}) {
        if (v.translationY != 0f) {
            v.animate().apply {
                translationY(0f)
                setListener(AnimateShowListener(onEnd))
                duration = 100
                start()
            }
        }
    }


    private fun setupAdapterListeners() {
        // the fragment keeps its adapter while its view is made again
        if (businessAdapter.adapter(0) == null) businessAdapter.addAdapter(0, businessItemAdapter)
        // A tap while suppressItemClick is set is consumed without opening anything.
        businessAdapter.onClickListener = onClick@{ _, _, item, _ ->
            if (suppressItemClick) {
                return@onClick true
            } else {
                suppressItemClick = true
                openBusinessDetail(item.data.id)
            }
            true
        }
    }

    private fun openBusinessDetail(id: String) {
        (activity as MainActivity).resetContainer(1)
        openFragmentDefault(BusinessDetailFragment.newInstance(id), false)
        // This releases suppressItemClick 500 ms later. onDestroy removes the callback if the
        // fragment goes away first.
        handler.postDelayed({
            suppressItemClick = false
        }, 500)
    }

    // Flips only the tag at index and sets its icon to close or add to match. The other tags keep
    // their state. Example: tapping index 2 twice selects it and then clears it.
    private fun updateFilterSelection(index: Int) {
        var i = 0
        tagView_filter.items.forEach { item: TagItem ->
            if (i == index) {
                item.selected = !item.selected
                item.icon = getLocalizedString(if (item.selected) R.string.icon_close_circle_outline else R.string.icon_add)
            }
            i++
        }
        tagView_filter.adapter?.notifyDataSetChanged()
    }

    // Rebuilds the inner adapter from scratch. Null entries are skipped, and a null list leaves
    // the cards empty.
    private fun replaceAdapterItems(list: List<JSearchBusinessDetail>?) {
        businessItemAdapter.clear()
        list?.forEach { business ->
            if (business != null) {
                businessItemAdapter.add(BusinessItem(business))
            }
        }
    }

    // Marks only the tag whose id equals selectedCategory. With "all" selected, only a tag with
    // that id is highlighted.
    private fun refreshTagView() {
        viewModel.tagItems?.value?.forEach { tagItem ->
            tagItem.selected = tagItem.id == viewModel.selectedCategory
        }

        tagView.adapter?.notifyDataSetChanged()
    }

    // Tapping a filter toggles it and reloads with shouldLoadAll true, so the cards stay visible
    // while the new search runs.
    private fun setupFilterTags(filtersTags: ArrayList<TagItem>) {
        tagView_filter.updateTags(
            items = filtersTags,
            selectable = false,
            singleChoice = true,
            tagViewColor = TagViewColorData().init(TagViewColorData.DisplayType.FILTER),
            onClick = { index ->
                updateFilterSelection(index)
                loadBusinessesInView(true)
            }
        )
    }

    // Tapping the category that is already selected keeps the cards. Tapping a different one hides
    // and clears them before the search. Example: with "all" selected, tapping a tag with any
    // other id passes false.
    private fun setupServiceTags(tags: ArrayList<TagItem>) {
        tagView.updateTags(
            items = tags,
            selectable = false,
            singleChoice = true,
            tagViewColor = TagViewColorData(),
            onClick = { index ->
                val shouldLoadAll = viewModel.selectedCategory == viewModel.tagItems?.value!![index].id

                viewModel.selectedCategory = viewModel.tagItems?.value!![index].id
                loadBusinessesInView(shouldLoadAll)
            }
        )
    }

    // Drops the pending suppressItemClick release so it cannot run after the fragment is gone.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    // Must stay in sync with registerMarkerImage and toFeatureCollection. A business with no
    // service gives "marker-null", because Kotlin string templates print null.
    fun markerIconId(business: JSearchBusinessDetail): String {
        return "marker-${business.properService?.id}"
    }

    // The selected-image name for the same service. handleMarkerClick swaps between the two names.
    fun selectedMarkerIconId(business: JSearchBusinessDetail): String {
        return "selected-marker-${business.properService?.id}"
    }
}
