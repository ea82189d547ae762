/*
 * Binds the views of the activity_main layout to typed final fields, so callers can reach them
 * without their own findViewById calls. Either inflate overload builds the view tree and passes
 * its root to bind. bind looks up each required id among the root's descendants in a fixed order
 * and stops at the first id that finds nothing, then throws a NullPointerException naming that id.
 * When every lookup succeeds, it hands all the views to the private constructor. The root must
 * itself be a FrameLayout, and it is stored twice, as rootView and as mapRoot; the binding only
 * keeps references and sets no listeners or state on the views.
 */
package pl.peltanor.navi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.maplibre.android.maps.MapView;

import pl.peltanor.navi.MaxHeightScrollView;
import pl.peltanor.navi.R;
import pl.peltanor.navi.SkalaView;
import pl.peltanor.navi.ZnakLimituView;

/**
 * Every field is final and assigned once in the private constructor, and instances come only from
 * inflate or bind. So a caller holding a binding can use any field without a null check. The
 * binding keeps every bound view reachable for as long as the binding object itself is referenced.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same object as mapRoot, because bind fills both from its single
   * rootView argument.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout advancedSection;

  @NonNull
  public final ImageButton advancedToggle;

  @NonNull
  public final MaterialButton alongBtn;

  @NonNull
  public final SeekBar bias;

  @NonNull
  public final TextView biasLabel;

  @NonNull
  public final LinearLayout bottomStrip;

  @NonNull
  public final LinearLayout chipsRow;

  @NonNull
  public final HorizontalScrollView chipsScroll;

  @NonNull
  public final MaterialButton clear;

  @NonNull
  public final MaterialButton clearExploreBtn;

  @NonNull
  public final FloatingActionButton compassBtn;

  @NonNull
  public final ImageView compassNeedle;

  @NonNull
  public final FrameLayout compassWrap;

  @NonNull
  public final MaterialButton editBtn;

  @NonNull
  public final LinearLayout exploreActions;

  @NonNull
  public final MaterialButton freerideBtn;

  @NonNull
  public final MaterialButton fromGps;

  @NonNull
  public final MaterialButton goBtn;

  @NonNull
  public final ExtendedFloatingActionButton goExploreBtn;

  @NonNull
  public final TextView instr;

  @NonNull
  public final FloatingActionButton legendBtn;

  @NonNull
  public final MaterialCardView legendPanel;

  @NonNull
  public final LinearLayout legendRows;

  @NonNull
  public final MaterialButton loopHomeBtn;

  @NonNull
  public final LinearLayout mapControls;

  /**
   * Not found by id: bind casts the root view itself to FrameLayout for this field.
   * findChildViewById searches only the root's children and their descendants, never the root, so
   * the root cannot be found by lookup. As a result mapRoot == getRoot() holds for every instance.
   */
  @NonNull
  public final FrameLayout mapRoot;

  /**
   * Held as a reference only. Nothing in this class calls any MapLibre MapView lifecycle method,
   * so the code that owns the binding has to drive them.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final MaterialCardView myRoutesChip;

  @NonNull
  public final TextView nextTurn;

  /**
   * Declared as plain View, so bind accepts whatever view class carries this id. Callers get only
   * the View API unless they cast.
   */
  @NonNull
  public final View nightDim;

  @NonNull
  public final TextView osmAttribution;

  @NonNull
  public final LinearLayout overlay;

  @NonNull
  public final MaterialCardView panel;

  @NonNull
  public final LinearLayout panelHeader;

  /**
   * This field, skala and znakLimitu use view classes from the app's own package. Like every other
   * field, each is checked against its declared type in bind. A layout that puts a different class
   * under one of these ids fails with a ClassCastException, not with the missing-view message.
   */
  @NonNull
  public final MaxHeightScrollView panelScroll;

  @NonNull
  public final TextView panelTitle;

  @NonNull
  public final ExtendedFloatingActionButton planBtn;

  @NonNull
  public final ImageView planClose;

  @NonNull
  public final MaterialButton previewBtn;

  @NonNull
  public final MaterialCardView previewControls;

  @NonNull
  public final MaterialButton previewFaster;

  @NonNull
  public final MaterialButton previewSlower;

  @NonNull
  public final TextView previewSpeedLabel;

  /**
   * Typed as the framework ProgressBar, so the lookup accepts any ProgressBar subclass under this
   * id. That includes Material progress indicators, whereas routeProgress demands
   * LinearProgressIndicator exactly or a subclass of it.
   */
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialButton rateAsphalt;

  @NonNull
  public final LinearLayout rateButtons;

  @NonNull
  public final MaterialButton rateForbidden;

  @NonNull
  public final MaterialButton rateGravel;

  @NonNull
  public final FloatingActionButton recenter;

  @NonNull
  public final MaterialCardView regionChip;

  @NonNull
  public final TextView regionChipText;

  @NonNull
  public final TextView result;

  @NonNull
  public final MaterialButton reverseBtn;

  @NonNull
  public final TextView roadDebug;

  @NonNull
  public final LinearProgressIndicator routeProgress;

  @NonNull
  public final MaterialCardView routeSummary;

  @NonNull
  public final TextView routeSummaryText;

  @NonNull
  public final ImageView searchBack;

  @NonNull
  public final MaterialCardView searchCard;

  @NonNull
  public final ImageView searchClear;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final LinearLayout searchOverlay;

  @NonNull
  public final LinearLayout searchResults;

  @NonNull
  public final ScrollView searchScroll;

  @NonNull
  public final ImageView settingsBtn;

  @NonNull
  public final SkalaView skala;

  @NonNull
  public final TextView status;

  @NonNull
  public final MaterialButton stopBtn;

  @NonNull
  public final MaterialButton summarySaveBtn;

  @NonNull
  public final SeekBar terrain;

  @NonNull
  public final TextView terrainLabel;

  @NonNull
  public final MaterialCardView travelBar;

  @NonNull
  public final TextView travelInfo;

  @NonNull
  public final MaterialButton undoBtn;

  @NonNull
  public final MaterialButton voiceBtn;

  @NonNull
  public final TextView warnHeader;

  @NonNull
  public final LinearLayout warnList;

  @NonNull
  public final MaterialButton waypointsBtn;

  @NonNull
  public final ZnakLimituView znakLimitu;

  @NonNull
  public final FloatingActionButton zoomIn;

  @NonNull
  public final FloatingActionButton zoomOut;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   * The parameters follow the same order as the argument list in bind's return statement. Many
   * neighbouring parameters share a type, so a swapped pair would still compile. Adding or moving
   * a view therefore means changing the field, this signature, the assignment and that call
   * together.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout advancedSection, @NonNull ImageButton advancedToggle,
      @NonNull MaterialButton alongBtn, @NonNull SeekBar bias, @NonNull TextView biasLabel,
      @NonNull LinearLayout bottomStrip, @NonNull LinearLayout chipsRow,
      @NonNull HorizontalScrollView chipsScroll, @NonNull MaterialButton clear,
      @NonNull MaterialButton clearExploreBtn, @NonNull FloatingActionButton compassBtn,
      @NonNull ImageView compassNeedle, @NonNull FrameLayout compassWrap,
      @NonNull MaterialButton editBtn, @NonNull LinearLayout exploreActions,
      @NonNull MaterialButton freerideBtn, @NonNull MaterialButton fromGps,
      @NonNull MaterialButton goBtn, @NonNull ExtendedFloatingActionButton goExploreBtn,
      @NonNull TextView instr, @NonNull FloatingActionButton legendBtn,
      @NonNull MaterialCardView legendPanel, @NonNull LinearLayout legendRows,
      @NonNull MaterialButton loopHomeBtn, @NonNull LinearLayout mapControls,
      @NonNull FrameLayout mapRoot, @NonNull MapView mapView,
      @NonNull MaterialCardView myRoutesChip, @NonNull TextView nextTurn, @NonNull View nightDim,
      @NonNull TextView osmAttribution, @NonNull LinearLayout overlay,
      @NonNull MaterialCardView panel, @NonNull LinearLayout panelHeader,
      @NonNull MaxHeightScrollView panelScroll, @NonNull TextView panelTitle,
      @NonNull ExtendedFloatingActionButton planBtn, @NonNull ImageView planClose,
      @NonNull MaterialButton previewBtn, @NonNull MaterialCardView previewControls,
      @NonNull MaterialButton previewFaster, @NonNull MaterialButton previewSlower,
      @NonNull TextView previewSpeedLabel, @NonNull ProgressBar progress,
      @NonNull MaterialButton rateAsphalt, @NonNull LinearLayout rateButtons,
      @NonNull MaterialButton rateForbidden, @NonNull MaterialButton rateGravel,
      @NonNull FloatingActionButton recenter, @NonNull MaterialCardView regionChip,
      @NonNull TextView regionChipText, @NonNull TextView result,
      @NonNull MaterialButton reverseBtn, @NonNull TextView roadDebug,
      @NonNull LinearProgressIndicator routeProgress, @NonNull MaterialCardView routeSummary,
      @NonNull TextView routeSummaryText, @NonNull ImageView searchBack,
      @NonNull MaterialCardView searchCard, @NonNull ImageView searchClear,
      @NonNull EditText searchInput, @NonNull LinearLayout searchOverlay,
      @NonNull LinearLayout searchResults, @NonNull ScrollView searchScroll,
      @NonNull ImageView settingsBtn, @NonNull SkalaView skala, @NonNull TextView status,
      @NonNull MaterialButton stopBtn, @NonNull MaterialButton summarySaveBtn,
      @NonNull SeekBar terrain, @NonNull TextView terrainLabel,
      @NonNull MaterialCardView travelBar, @NonNull TextView travelInfo,
      @NonNull MaterialButton undoBtn, @NonNull MaterialButton voiceBtn,
      @NonNull TextView warnHeader, @NonNull LinearLayout warnList,
      @NonNull MaterialButton waypointsBtn, @NonNull ZnakLimituView znakLimitu,
      @NonNull FloatingActionButton zoomIn, @NonNull FloatingActionButton zoomOut) {
    // Plain assignments with no checks. The @NonNull annotations are only hints for tools;
    // non-null values are guaranteed by the checks in bind, not here.
    this.rootView = rootView;
    this.advancedSection = advancedSection;
    this.advancedToggle = advancedToggle;
    this.alongBtn = alongBtn;
    this.bias = bias;
    this.biasLabel = biasLabel;
    this.bottomStrip = bottomStrip;
    this.chipsRow = chipsRow;
    this.chipsScroll = chipsScroll;
    this.clear = clear;
    this.clearExploreBtn = clearExploreBtn;
    this.compassBtn = compassBtn;
    this.compassNeedle = compassNeedle;
    this.compassWrap = compassWrap;
    this.editBtn = editBtn;
    this.exploreActions = exploreActions;
    this.freerideBtn = freerideBtn;
    this.fromGps = fromGps;
    this.goBtn = goBtn;
    this.goExploreBtn = goExploreBtn;
    this.instr = instr;
    this.legendBtn = legendBtn;
    this.legendPanel = legendPanel;
    this.legendRows = legendRows;
    this.loopHomeBtn = loopHomeBtn;
    this.mapControls = mapControls;
    this.mapRoot = mapRoot;
    this.mapView = mapView;
    this.myRoutesChip = myRoutesChip;
    this.nextTurn = nextTurn;
    this.nightDim = nightDim;
    this.osmAttribution = osmAttribution;
    this.overlay = overlay;
    this.panel = panel;
    this.panelHeader = panelHeader;
    this.panelScroll = panelScroll;
    this.panelTitle = panelTitle;
    this.planBtn = planBtn;
    this.planClose = planClose;
    this.previewBtn = previewBtn;
    this.previewControls = previewControls;
    this.previewFaster = previewFaster;
    this.previewSlower = previewSlower;
    this.previewSpeedLabel = previewSpeedLabel;
    this.progress = progress;
    this.rateAsphalt = rateAsphalt;
    this.rateButtons = rateButtons;
    this.rateForbidden = rateForbidden;
    this.rateGravel = rateGravel;
    this.recenter = recenter;
    this.regionChip = regionChip;
    this.regionChipText = regionChipText;
    this.result = result;
    this.reverseBtn = reverseBtn;
    this.roadDebug = roadDebug;
    this.routeProgress = routeProgress;
    this.routeSummary = routeSummary;
    this.routeSummaryText = routeSummaryText;
    this.searchBack = searchBack;
    this.searchCard = searchCard;
    this.searchClear = searchClear;
    this.searchInput = searchInput;
    this.searchOverlay = searchOverlay;
    this.searchResults = searchResults;
    this.searchScroll = searchScroll;
    this.settingsBtn = settingsBtn;
    this.skala = skala;
    this.status = status;
    this.stopBtn = stopBtn;
    this.summarySaveBtn = summarySaveBtn;
    this.terrain = terrain;
    this.terrainLabel = terrainLabel;
    this.travelBar = travelBar;
    this.travelInfo = travelInfo;
    this.undoBtn = undoBtn;
    this.voiceBtn = voiceBtn;
    this.warnHeader = warnHeader;
    this.warnList = warnList;
    this.waypointsBtn = waypointsBtn;
    this.znakLimitu = znakLimitu;
    this.zoomIn = zoomIn;
    this.zoomOut = zoomOut;
  }

  /**
   * Narrows the View return type of ViewBinding to FrameLayout, so callers can use FrameLayout
   * methods on the root without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the returned root has no parent and the
   * caller must attach it or set it as content.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing from which to build LayoutParams for the root.
    // The layout_width and layout_height of the XML root are therefore not turned into
    // LayoutParams at this point.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_main under an optional parent. Passing attachToParent true requires a
   * non-null parent; with a null parent, addView throws a NullPointerException after the layout
   * has already been inflated.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, even when the caller asked for it. LayoutInflater returns
    // the parent rather than the new root when it attaches, and bind needs the layout's own root.
    // A non-null parent is still used here to build the root's LayoutParams from its XML
    // attributes.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching happens only after inflation, through a plain addView that places the root after
    // the parent's existing children.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching. A missing view is therefore reported only after the root has
    // already been added to the parent.
    return bind(root);
  }

  /**
   * Also wraps a view tree that was inflated elsewhere. Preconditions: rootView is a FrameLayout,
   * and each id resolves to a view of its declared type or a subclass of it. Lookups run in source
   * order, and the first one that returns null jumps straight to the throw. So only one missing id
   * is reported, even when several are absent.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The labelled block works like a goto. Each break leaves the block with id still holding the
    // id whose lookup failed, and only a full pass reaches the return inside it. For example, if
    // only searchInput is absent, every earlier lookup succeeds and id becomes R.id.searchInput.
    // The null check then breaks out, and the code after the block reports searchInput.
    missingId: {
      // Being first, this lookup is also where a root that is not a ViewGroup fails.
      // findChildViewById returns null for such a root, so the error names advancedSection even
      // though the real problem is the root.
      id = R.id.advancedSection;
      // findChildViewById asks each direct child of rootView in turn for the id and returns the
      // first match, so with duplicate ids the view under the earliest child wins. The generic
      // result type comes from this local variable. The cast inserted for the assignment throws
      // ClassCastException if the view found is neither the declared class nor a subclass of it.
      LinearLayout advancedSection = ViewBindings.findChildViewById(rootView, id);
      if (advancedSection == null) {
        break missingId;
      }

      id = R.id.advancedToggle;
      ImageButton advancedToggle = ViewBindings.findChildViewById(rootView, id);
      if (advancedToggle == null) {
        break missingId;
      }

      id = R.id.alongBtn;
      MaterialButton alongBtn = ViewBindings.findChildViewById(rootView, id);
      if (alongBtn == null) {
        break missingId;
      }

      id = R.id.bias;
      SeekBar bias = ViewBindings.findChildViewById(rootView, id);
      if (bias == null) {
        break missingId;
      }

      id = R.id.biasLabel;
      TextView biasLabel = ViewBindings.findChildViewById(rootView, id);
      if (biasLabel == null) {
        break missingId;
      }

      id = R.id.bottomStrip;
      LinearLayout bottomStrip = ViewBindings.findChildViewById(rootView, id);
      if (bottomStrip == null) {
        break missingId;
      }

      id = R.id.chipsRow;
      LinearLayout chipsRow = ViewBindings.findChildViewById(rootView, id);
      if (chipsRow == null) {
        break missingId;
      }

      id = R.id.chipsScroll;
      HorizontalScrollView chipsScroll = ViewBindings.findChildViewById(rootView, id);
      if (chipsScroll == null) {
        break missingId;
      }

      id = R.id.clear;
      MaterialButton clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.clearExploreBtn;
      MaterialButton clearExploreBtn = ViewBindings.findChildViewById(rootView, id);
      if (clearExploreBtn == null) {
        break missingId;
      }

      id = R.id.compassBtn;
      FloatingActionButton compassBtn = ViewBindings.findChildViewById(rootView, id);
      if (compassBtn == null) {
        break missingId;
      }

      id = R.id.compassNeedle;
      ImageView compassNeedle = ViewBindings.findChildViewById(rootView, id);
      if (compassNeedle == null) {
        break missingId;
      }

      id = R.id.compassWrap;
      FrameLayout compassWrap = ViewBindings.findChildViewById(rootView, id);
      if (compassWrap == null) {
        break missingId;
      }

      id = R.id.editBtn;
      MaterialButton editBtn = ViewBindings.findChildViewById(rootView, id);
      if (editBtn == null) {
        break missingId;
      }

      id = R.id.exploreActions;
      LinearLayout exploreActions = ViewBindings.findChildViewById(rootView, id);
      if (exploreActions == null) {
        break missingId;
      }

      id = R.id.freerideBtn;
      MaterialButton freerideBtn = ViewBindings.findChildViewById(rootView, id);
      if (freerideBtn == null) {
        break missingId;
      }

      id = R.id.fromGps;
      MaterialButton fromGps = ViewBindings.findChildViewById(rootView, id);
      if (fromGps == null) {
        break missingId;
      }

      id = R.id.goBtn;
      MaterialButton goBtn = ViewBindings.findChildViewById(rootView, id);
      if (goBtn == null) {
        break missingId;
      }

      id = R.id.goExploreBtn;
      ExtendedFloatingActionButton goExploreBtn = ViewBindings.findChildViewById(rootView, id);
      if (goExploreBtn == null) {
        break missingId;
      }

      id = R.id.instr;
      TextView instr = ViewBindings.findChildViewById(rootView, id);
      if (instr == null) {
        break missingId;
      }

      id = R.id.legendBtn;
      FloatingActionButton legendBtn = ViewBindings.findChildViewById(rootView, id);
      if (legendBtn == null) {
        break missingId;
      }

      id = R.id.legendPanel;
      MaterialCardView legendPanel = ViewBindings.findChildViewById(rootView, id);
      if (legendPanel == null) {
        break missingId;
      }

      id = R.id.legendRows;
      LinearLayout legendRows = ViewBindings.findChildViewById(rootView, id);
      if (legendRows == null) {
        break missingId;
      }

      id = R.id.loopHomeBtn;
      MaterialButton loopHomeBtn = ViewBindings.findChildViewById(rootView, id);
      if (loopHomeBtn == null) {
        break missingId;
      }

      id = R.id.mapControls;
      LinearLayout mapControls = ViewBindings.findChildViewById(rootView, id);
      if (mapControls == null) {
        break missingId;
      }

      // A cast, not a lookup. Because it sits between lookups, a root of the wrong ViewGroup class
      // fails here with ClassCastException only after the earlier lookups succeed. A missing
      // earlier view still produces the missing-view error first.
      FrameLayout mapRoot = (FrameLayout) rootView;

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.myRoutesChip;
      MaterialCardView myRoutesChip = ViewBindings.findChildViewById(rootView, id);
      if (myRoutesChip == null) {
        break missingId;
      }

      id = R.id.nextTurn;
      TextView nextTurn = ViewBindings.findChildViewById(rootView, id);
      if (nextTurn == null) {
        break missingId;
      }

      id = R.id.nightDim;
      // Because nightDim is typed View, this lookup can fail only by the view being absent, never
      // by a ClassCastException.
      View nightDim = ViewBindings.findChildViewById(rootView, id);
      if (nightDim == null) {
        break missingId;
      }

      id = R.id.osmAttribution;
      TextView osmAttribution = ViewBindings.findChildViewById(rootView, id);
      if (osmAttribution == null) {
        break missingId;
      }

      id = R.id.overlay;
      LinearLayout overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.panel;
      MaterialCardView panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }

      id = R.id.panelHeader;
      LinearLayout panelHeader = ViewBindings.findChildViewById(rootView, id);
      if (panelHeader == null) {
        break missingId;
      }

      id = R.id.panelScroll;
      MaxHeightScrollView panelScroll = ViewBindings.findChildViewById(rootView, id);
      if (panelScroll == null) {
        break missingId;
      }

      id = R.id.panelTitle;
      TextView panelTitle = ViewBindings.findChildViewById(rootView, id);
      if (panelTitle == null) {
        break missingId;
      }

      id = R.id.planBtn;
      ExtendedFloatingActionButton planBtn = ViewBindings.findChildViewById(rootView, id);
      if (planBtn == null) {
        break missingId;
      }

      id = R.id.planClose;
      ImageView planClose = ViewBindings.findChildViewById(rootView, id);
      if (planClose == null) {
        break missingId;
      }

      id = R.id.previewBtn;
      MaterialButton previewBtn = ViewBindings.findChildViewById(rootView, id);
      if (previewBtn == null) {
        break missingId;
      }

      id = R.id.previewControls;
      MaterialCardView previewControls = ViewBindings.findChildViewById(rootView, id);
      if (previewControls == null) {
        break missingId;
      }

      id = R.id.previewFaster;
      MaterialButton previewFaster = ViewBindings.findChildViewById(rootView, id);
      if (previewFaster == null) {
        break missingId;
      }

      id = R.id.previewSlower;
      MaterialButton previewSlower = ViewBindings.findChildViewById(rootView, id);
      if (previewSlower == null) {
        break missingId;
      }

      id = R.id.previewSpeedLabel;
      TextView previewSpeedLabel = ViewBindings.findChildViewById(rootView, id);
      if (previewSpeedLabel == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rateAsphalt;
      MaterialButton rateAsphalt = ViewBindings.findChildViewById(rootView, id);
      if (rateAsphalt == null) {
        break missingId;
      }

      id = R.id.rateButtons;
      LinearLayout rateButtons = ViewBindings.findChildViewById(rootView, id);
      if (rateButtons == null) {
        break missingId;
      }

      id = R.id.rateForbidden;
      MaterialButton rateForbidden = ViewBindings.findChildViewById(rootView, id);
      if (rateForbidden == null) {
        break missingId;
      }

      id = R.id.rateGravel;
      MaterialButton rateGravel = ViewBindings.findChildViewById(rootView, id);
      if (rateGravel == null) {
        break missingId;
      }

      id = R.id.recenter;
      FloatingActionButton recenter = ViewBindings.findChildViewById(rootView, id);
      if (recenter == null) {
        break missingId;
      }

      id = R.id.regionChip;
      MaterialCardView regionChip = ViewBindings.findChildViewById(rootView, id);
      if (regionChip == null) {
        break missingId;
      }

      id = R.id.regionChipText;
      TextView regionChipText = ViewBindings.findChildViewById(rootView, id);
      if (regionChipText == null) {
        break missingId;
      }

      id = R.id.result;
      TextView result = ViewBindings.findChildViewById(rootView, id);
      if (result == null) {
        break missingId;
      }

      id = R.id.reverseBtn;
      MaterialButton reverseBtn = ViewBindings.findChildViewById(rootView, id);
      if (reverseBtn == null) {
        break missingId;
      }

      id = R.id.roadDebug;
      TextView roadDebug = ViewBindings.findChildViewById(rootView, id);
      if (roadDebug == null) {
        break missingId;
      }

      id = R.id.routeProgress;
      LinearProgressIndicator routeProgress = ViewBindings.findChildViewById(rootView, id);
      if (routeProgress == null) {
        break missingId;
      }

      id = R.id.routeSummary;
      MaterialCardView routeSummary = ViewBindings.findChildViewById(rootView, id);
      if (routeSummary == null) {
        break missingId;
      }

      id = R.id.routeSummaryText;
      TextView routeSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (routeSummaryText == null) {
        break missingId;
      }

      id = R.id.searchBack;
      ImageView searchBack = ViewBindings.findChildViewById(rootView, id);
      if (searchBack == null) {
        break missingId;
      }

      id = R.id.searchCard;
      MaterialCardView searchCard = ViewBindings.findChildViewById(rootView, id);
      if (searchCard == null) {
        break missingId;
      }

      id = R.id.searchClear;
      ImageView searchClear = ViewBindings.findChildViewById(rootView, id);
      if (searchClear == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchOverlay;
      LinearLayout searchOverlay = ViewBindings.findChildViewById(rootView, id);
      if (searchOverlay == null) {
        break missingId;
      }

      id = R.id.searchResults;
      LinearLayout searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      id = R.id.searchScroll;
      ScrollView searchScroll = ViewBindings.findChildViewById(rootView, id);
      if (searchScroll == null) {
        break missingId;
      }

      id = R.id.settingsBtn;
      ImageView settingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsBtn == null) {
        break missingId;
      }

      id = R.id.skala;
      // SkalaView and, further down, ZnakLimituView are app classes. When bind is reached through
      // inflate, their constructors have already run during inflation, so a failure in them
      // surfaces from inflate before any lookup here.
      SkalaView skala = ViewBindings.findChildViewById(rootView, id);
      if (skala == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.stopBtn;
      MaterialButton stopBtn = ViewBindings.findChildViewById(rootView, id);
      if (stopBtn == null) {
        break missingId;
      }

      id = R.id.summarySaveBtn;
      MaterialButton summarySaveBtn = ViewBindings.findChildViewById(rootView, id);
      if (summarySaveBtn == null) {
        break missingId;
      }

      id = R.id.terrain;
      SeekBar terrain = ViewBindings.findChildViewById(rootView, id);
      if (terrain == null) {
        break missingId;
      }

      id = R.id.terrainLabel;
      TextView terrainLabel = ViewBindings.findChildViewById(rootView, id);
      if (terrainLabel == null) {
        break missingId;
      }

      id = R.id.travelBar;
      MaterialCardView travelBar = ViewBindings.findChildViewById(rootView, id);
      if (travelBar == null) {
        break missingId;
      }

      id = R.id.travelInfo;
      TextView travelInfo = ViewBindings.findChildViewById(rootView, id);
      if (travelInfo == null) {
        break missingId;
      }

      id = R.id.undoBtn;
      MaterialButton undoBtn = ViewBindings.findChildViewById(rootView, id);
      if (undoBtn == null) {
        break missingId;
      }

      id = R.id.voiceBtn;
      MaterialButton voiceBtn = ViewBindings.findChildViewById(rootView, id);
      if (voiceBtn == null) {
        break missingId;
      }

      id = R.id.warnHeader;
      TextView warnHeader = ViewBindings.findChildViewById(rootView, id);
      if (warnHeader == null) {
        break missingId;
      }

      id = R.id.warnList;
      LinearLayout warnList = ViewBindings.findChildViewById(rootView, id);
      if (warnList == null) {
        break missingId;
      }

      id = R.id.waypointsBtn;
      MaterialButton waypointsBtn = ViewBindings.findChildViewById(rootView, id);
      if (waypointsBtn == null) {
        break missingId;
      }

      id = R.id.znakLimitu;
      ZnakLimituView znakLimitu = ViewBindings.findChildViewById(rootView, id);
      if (znakLimitu == null) {
        break missingId;
      }

      id = R.id.zoomIn;
      FloatingActionButton zoomIn = ViewBindings.findChildViewById(rootView, id);
      if (zoomIn == null) {
        break missingId;
      }

      // Last lookup. Reaching the return below means every required view was found with an
      // acceptable type.
      id = R.id.zoomOut;
      FloatingActionButton zoomOut = ViewBindings.findChildViewById(rootView, id);
      if (zoomOut == null) {
        break missingId;
      }

      // rootView is cast again for the root field and is also passed as mapRoot, so both fields
      // hold one object.
      return new ActivityMainBinding((FrameLayout) rootView, advancedSection, advancedToggle,
          alongBtn, bias, biasLabel, bottomStrip, chipsRow, chipsScroll, clear, clearExploreBtn,
          compassBtn, compassNeedle, compassWrap, editBtn, exploreActions, freerideBtn, fromGps,
          goBtn, goExploreBtn, instr, legendBtn, legendPanel, legendRows, loopHomeBtn, mapControls,
          mapRoot, mapView, myRoutesChip, nextTurn, nightDim, osmAttribution, overlay, panel,
          panelHeader, panelScroll, panelTitle, planBtn, planClose, previewBtn, previewControls,
          previewFaster, previewSlower, previewSpeedLabel, progress, rateAsphalt, rateButtons,
          rateForbidden, rateGravel, recenter, regionChip, regionChipText, result, reverseBtn,
          roadDebug, routeProgress, routeSummary, routeSummaryText, searchBack, searchCard,
          searchClear, searchInput, searchOverlay, searchResults, searchScroll, settingsBtn, skala,
          status, stopBtn, summarySaveBtn, terrain, terrainLabel, travelBar, travelInfo, undoBtn,
          voiceBtn, warnHeader, warnList, waypointsBtn, znakLimitu, zoomIn, zoomOut);
    }
    // Reached only through a break. getResourceName turns the numeric id back into its full name,
    // in the form package:id/entry. The message then shows an entry such as searchInput instead of
    // an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException, so callers of bind and inflate need no try block. The
    // first missing view in lookup order decides the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
