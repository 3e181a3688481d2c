/*
 * Builds the side menu that switches the host activity between its modes and edits the search
 * filter, sort order and display settings. Once the views are injected, setup wires every control.
 * Mode buttons call the activity and relabel the header, and long presses store a default start
 * mode that updateDefFunction marks. The filter pane, query field, sort radio and category
 * checkboxes all go through searchConditionsChanged, which hands a query and a category list to
 * the activity only while the filter pane is open. Checkbox options read and write Settings, and
 * the menu is rebuilt when start-page or category events arrive.
 */
package pl.pelrenor.activities;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrafen.common.Dbg;
import com.syrafen.common.Helpers;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.B;
import pl.renbetix.gazetki.CategoriesChanged;
import pl.renbetix.gazetki.IndexChanged;
import pl.renbetix.gazetki.Settings;
import pl.renbetix.gazetki.Show;
import pl.renbetix.gazetki.StartPageChanged;
import pl.renbetix.gazetki.app.R;

@EFragment(R.layout.menu)
public class MenuFragment extends Fragment {
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Set to false while the "all" checkbox ticks every category box, so each box's listener skips
	 * catsSelected and one recalculation runs at the end instead of one per box.
	 */
	boolean actOnCatsChange = true;

	public static final String TAG = "menu_fragment";

	/**
	 * The host activity must implement IndexHolder; any other host makes this cast throw
	 * ClassCastException.
	 */
	IndexHolder getIndexHolder() {
		return (IndexHolder) getActivity();
	}

	/**
	 * As with getIndexHolder, the host must be a MainActivity or the cast throws.
	 */
	private MainActivity activity() {
		return (MainActivity) getActivity();
	}
	
	/**
	 * True when either the order pane or the filter pane is open.
	 */
	private boolean isFunctionVisible() {
		return orderPane.getVisibility() == View.VISIBLE || filterPane.getVisibility() == View.VISIBLE;
	}

	@ViewById(R.id.header) View header;
	@ViewById(R.id.normal_header) View normal_header;
	@ViewById(R.id.no_net) View no_net;
	@ViewById(R.id.header_text) TextView header_text;

	@ViewById(R.id.scroll) ScrollView scroll;

	@ViewById(R.id.functions) View functions;
	@ViewById(R.id.filterPane) View filterPane;
	@ViewById(R.id.queryField) EditText queryField;
	@ViewById(R.id.clear) ImageView clear;
	@ViewById(R.id.categories) LinearLayout categories;
	@ViewById(R.id.rememberSort) CheckBox rememberSort;
	@ViewById(R.id.dontShowOld) CheckBox dontShowOld;
	@ViewById(R.id.showNews) CheckBox showNews;
	@ViewById(R.id.showOnlyMyNews) CheckBox showOnlyMyNews;
	@ViewById(R.id.loadSmall) CheckBox loadSmall;

	@ViewById(R.id.order) Button order;
	@ViewById(R.id.orderPane) View orderPane;
	@ViewById(R.id.orderNewest) RadioButton orderNewest;
	@ViewById(R.id.orderAlpha) RadioButton orderAlpha;

	@ViewById(R.id.resetKnown) Button resetKnown;
	@ViewById(R.id.resetLocatin) Button resetLocatin;

	@ViewById(android.support.v4.R.id.info) Button info;
	@ViewById(R.id.infoPane) TextView infoPane;

	@ViewById(R.id.emailUs) Button emailUs;

	@ViewById(R.id.more) View more;
	@ViewById(R.id.moreButton) Button moreButton;
	@ViewById(R.id.morePane) View morePane;

	@ViewById(R.id.my) View my;
	@ViewById(R.id.myTick) TextView myTick;
	
	@ViewById(R.id.chains) Button chains;
	@ViewById(R.id.offers) Button offers;
	@ViewById(R.id.downloaded) Button downloaded;
	@ViewById(R.id.observed) Button observed;
	
	@ViewById(R.id.filter) Button filter;
	
	@ViewById(R.id.appVersion) TextView appVersion;

	@ViewById(R.id.privacy) Button privacy;
	@ViewById(R.id.share) Button share;
	@ViewById(R.id.rate) Button rate;
	@ViewById(R.id.setViewed) Button setViewed;
	
	@ViewById(R.id.debug)	View debug;
	
	@AfterViews protected void setup() {
		// All three panes start closed, so the first tap on each toggle opens it.
		filterPane.setVisibility(View.GONE);
		orderPane.setVisibility(View.GONE);;
		morePane.setVisibility(View.GONE);;

		moreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (morePane.getVisibility() == View.VISIBLE) {
					morePane.setVisibility(View.GONE);
					moreButton.setCompoundDrawables(null, null, null, null);
					more.setBackgroundDrawable(null);
				} else {
					morePane.setVisibility(View.VISIBLE);
					moreButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.round_delete), null);
					// Waits 100 ms so the newly shown pane has been laid out. A fixed 2000 px
					// scroll then brings it into view; ScrollView stops at its end if that is
					// less.
					scroll.postDelayed(new Runnable() {
						public void run() {
							scroll.scrollBy(0, 2000);
						}
					}, 100);
				}
			}
		});
		
		info.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (infoPane.getVisibility() == View.VISIBLE) {
					// Closing keeps the info icon on the left and drops the close icon on the
					// right that opening adds.
					info.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.info), null, null, null);
					infoPane.setVisibility(View.GONE);
				} else {
					infoPane.setVisibility(View.VISIBLE);
					info.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.info), null, getResources().getDrawable(R.drawable.round_delete), null);
				}
			}
		});
		
		emailUs.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Show.emailUs(getActivity());
			}
		});
		
		filter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (filterPane.getVisibility() == View.VISIBLE) {
					hideFilterPane();
				} else {
					filterPane.setVisibility(View.VISIBLE);
					filter.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.round_delete), null);
					// Opening re-sends the stored query and categories, because
					// searchConditionsChanged ignores them while the pane is hidden.
					searchConditionsChanged();
				}
			}
		});

		order.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (orderPane.getVisibility() == View.VISIBLE) {
					hideOrderPane();
				} else {
					orderPane.setVisibility(View.VISIBLE);
					order.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.round_delete), null);
				}
			}
		});
		
		header.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeMenu();
			}
		});
		

		chains.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setMode(v);
				activity().showChains();
				
				// Switching to chains selects alphabetical order, and switching to offers selects
				// newest; checking a radio that changes state fires its listener.
				orderAlpha.setChecked(true);
				closeMenu();
			}
		});
		// A long press makes this mode the default at start-up and moves the default marker
		// without switching the current mode.
		chains.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				Settings.i().setDefMode(MainActivity.MODE_CHAINS);
				updateDefFunction();
				return true;
			}
		});

		offers.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeMenu();
				setMode(v);
				activity().showOffers();
				orderNewest.setChecked(true);
			}
		});
		offers.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				Settings.i().setDefMode(MainActivity.MODE_OFFERS);
				updateDefFunction();
				return true;
			}
		});

		downloaded.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeMenu();
				setMode(v);
				hideFilterPane();
				activity().showDownloaded();
			}
		});
		downloaded.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				Settings.i().setDefMode(MainActivity.MODE_DOWNLOADED);
				updateDefFunction();
				return true;
			}
		});


		observed.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeMenu();
				setMode(v);
				hideFilterPane();
				activity().showObserved();
			}
		});
		observed.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				Settings.i().setDefMode(MainActivity.MODE_OBSERVED);
				updateDefFunction();
				return true;
			}
		});
		
		my.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeMenu();
				setMode(v);
				hideFilterPane();
				activity().showMyOffers();
			}
		});
		my.setOnLongClickListener(new OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				// "Dla mnie" can become the default only if at least one chain is observed;
				// otherwise an explanation is shown and the stored default is left as it was.
				if (app().countObservedChains() == 0) 
					Show.info(getActivity(), "Nie obserwujesz...", "żadnego sklepu. Aby widzieć \"Dla mnie\" przy starcie, musisz dodać przynajmniej jeden sklep do obserwowanych.");
				else {
					Settings.i().setDefMode(MainActivity.MODE_MY_OFFERS);
					updateDefFunction();
				}
				return true;
			}
		});
		// Starts with the offers label in the header. setMode has no case for the my view's id, so
		// tapping my leaves the header as it was.
		setMode(offers);
		
		queryField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {
				// Each edit refilters at once. While the filter pane is hidden, the call sends an
				// empty query whatever the field holds.
				searchConditionsChanged();
			}
		});
		
		orderNewest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton view, boolean isNewest) {
				searchConditionsChanged();
			}
		});

		clear.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Emptying the field fires afterTextChanged, which applies the cleared query.
				queryField.setText("");
			}
		});
		
		updateCategories();	
		
		// The saved value is applied before the listener is attached, so this initial setChecked
		// does not write back to Settings. The same order is used for loadSmall and dontShowOld.
		rememberSort.setChecked(Settings.i().getRememberSort());
		rememberSort.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.i().setRememberSort(isChecked);
			}	
		});
		
		showNews.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.i().setShowNews(isChecked);
				updateNews();
			}	
		});
		
		showOnlyMyNews.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When enabling with no observed chains, the setting is not saved. updateNews then
				// resets the box from the stored value, which unticks it. That fires this listener
				// again with false, but the state no longer changes, so there is no loop.
				if (isChecked && activity().app().countObservedChains() == 0) 
					Show.toastShort(getActivity(), "Musisz obserwować przynajmniej jeden sklep, aby użyć tej opcji..");
				else
					Settings.i().setShowOnlyMyNews(isChecked);
				updateNews();
			}
		});
		// Runs after the listeners are attached, so a box whose state changes here fires its
		// listener and writes back the value it just read.
		updateNews();
		
		loadSmall.setChecked(Settings.i().getLoadSmall());
		loadSmall.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.i().setLoadSmall(isChecked);
				if (!isChecked) Show.toastLong(getActivity(), "Zaznacz opcję ponownie jeśli wystąpią problemy z wyświetlaniem stron gazetek.");
			}
		});
		
		 
		dontShowOld.setChecked(Settings.i().isOldInvisible());
		dontShowOld.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.i().setOldInvisible(isChecked);
				B.updateOffers(); 
			}	
		});

		setViewed.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// The progress dialog is shown and dismissed on the UI thread, while marking every
				// item as seen runs on a background thread. B.updateOffers is called only after
				// that work has finished.
				new AsyncTask<Void, Void, Void>() {
					ProgressDialog progress;
					@Override protected void onPreExecute() {
						progress = ProgressDialog.show(getActivity(), "Proszę czekać", "Oznaczam jako obejrzane");
					}
					@Override protected Void doInBackground(Void... params) {
						app().markAllAssSeen(getIndexHolder().getIndex());
						return null;
					}
					@Override protected void onPostExecute(Void res) {
						progress.dismiss();
						B.updateOffers();
					}
				}.execute();
			}
		});
		
		privacy.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				activity().showPrivacy();
			}
		});
		
		share.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Show.share(getActivity());
			}
		});
		
		rate.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Show.playRate(getActivity());
			}
		});
		
		// When the version lookup fails, the label shows the app name followed by a trailing
		// space.
		appVersion.setText(getActivity().getString(R.string.app_name) + " " + getVersion());
		updateDefFunction();	
		// The debug view is always hidden, whatever its layout state.
		debug.setVisibility(View.GONE);
	}

	/**
	 * Syncs both boxes with Settings. The "only mine" box is enabled only while news is shown at
	 * all.
	 */
	private void updateNews() {
		showNews.setChecked(Settings.i().getShowNews());
		showOnlyMyNews.setChecked(Settings.i().getShowOnlyMyNews());
		showOnlyMyNews.setEnabled(Settings.i().getShowNews());
	}

	@Override public void onResume() {
		super.onResume();
		B.r(this);
	}
	@Override public void onPause() {
		super.onPause();
		B.u(this);
	};
	
	@Subscribe
	public void onEvent(final StartPageChanged changed) {
		updateDefFunction();
	}
	
	/**
	 * Clears the default-start marker from every mode button, then draws it on the one matching
	 * the stored mode (MainActivity's MODE_* values; MODE_MY_OFFERS is "Dla mnie"). Any unknown
	 * value marks offers.
	 */
	private void updateDefFunction() {
		chains.setCompoundDrawables(null, null, null, null);
		offers.setCompoundDrawables(null, null, null, null);
		downloaded.setCompoundDrawables(null, null, null, null);
		observed.setCompoundDrawables(null, null, null, null);
		myTick.setCompoundDrawables(null, null, null, null);
		// Every marker was cleared above, so exactly one button ends up marked even when the
		// default changes.
		switch (Settings.i().getDefMode()) {
			case MainActivity.MODE_CHAINS: chains.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.def), null, null, null); break;
			case MainActivity.MODE_OBSERVED: observed.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.def), null, null, null); break;
			case MainActivity.MODE_DOWNLOADED: downloaded.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.def), null, null, null); break;
			case MainActivity.MODE_MY_OFFERS: myTick.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.def), null, null, null); break;
			case MainActivity.MODE_OFFERS: default: offers.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.def), null, null, null); break;
		}
	}
	
	/**
	 * Returns the versionName from the package manager. If the package lookup throws, the error is
	 * logged and an empty string is returned.
	 */
	private String getVersion() { 
		String version = ""; 
		try { 
		   PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);  
		   version = pInfo.versionName; 
		 } 
		 catch (NameNotFoundException e) { 
		   Dbg.e(e);
		 } 

		 return version; 
	}
	
	/**
	 * Assumes the application object is an App; otherwise the cast throws.
	 */
	App app() {
		return (App) getActivity().getApplication();
	}
	
	
	/**
	 * Only closes the pane and drops the close icon. Unlike hideFilterPane, it sends no filter
	 * update.
	 */
	protected void hideOrderPane() {
		order.setCompoundDrawables(null, null, null, null);
		orderPane.setVisibility(View.GONE);


	}

	/**
	 * The pane must be GONE before searchConditionsChanged, so that the call sends an empty query
	 * and category list. Called in the other order, it would re-send the filter that is being
	 * dismissed.
	 */
	protected void hideFilterPane() {
		filter.setCompoundDrawables(null, null, null, null);
		filterPane.setVisibility(View.GONE);
		hideKeyboard();
		searchConditionsChanged();

	}

	private void hideKeyboard() {
		Helpers.hideKeyboard(getActivity(), queryField);
	}

	/**
	 * Rebuilds the list so that it holds one checkbox per category id, each tagged with that id,
	 * followed by the untagged "all" box as the last child. Every box starts unticked, and
	 * catsSelected then resets currentCats to match.
	 */
	private void updateCategories() {
		categories.removeAllViews();		
		CheckBox allChBox = (CheckBox) getActivity().getLayoutInflater().inflate(R.layout.category_item, categories, false);
		allChBox.setText("- Wszystkie -");
		allChBox.setChecked(false);
		allChBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				actOnCatsChange = false;
				// Starts at childCount − 2 to skip the last child, which is the "all" box itself.
				// For example, with 3 categories there are 4 children, so i runs 2, 1, 0.
				for (int i = categories.getChildCount() - 2; i >= 0; i--) {
					View v = categories.getChildAt(i);
					if (v instanceof CheckBox) {
						((CheckBox) v).setChecked(isChecked);
					}
				}
				actOnCatsChange = true;
				catsSelected();
			}
		});
		
		for (final String cat : getIndexHolder().getIndex().getCatIds()) {
			final String title = getIndexHolder().getIndex().getCatTitle(cat);

			final CheckBox chbox = (CheckBox) getActivity().getLayoutInflater().inflate(R.layout.category_item, categories, false);
			chbox.setText(title);
			
			chbox.setTag(cat);
			chbox.setChecked(false);
			chbox.setOnCheckedChangeListener(checkedChangedListener);
			categories.addView(chbox);
		}
		categories.addView(allChBox);

		catsSelected();
	}
	
	/**
	 * Each category box uses this single shared listener; it does nothing while the "all" box is
	 * updating the boxes in bulk.
	 */
	OnCheckedChangeListener checkedChangedListener = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (actOnCatsChange) catsSelected();
		}
	};

	/**
	 * Filled in place by catsSelected. The same list instance is handed to the activity every time
	 * the filter pane is open.
	 */
	List<String> currentCats = new ArrayList<String>();
	
	protected void catsSelected() {
		currentCats.clear();
		
		// Only boxes tagged with a String add an id, so the untagged "all" box is skipped even
		// when ticked.
		for (int i = categories.getChildCount() - 1; i >= 0; i--) {
			View ch = categories.getChildAt(i);
			if (ch instanceof CheckBox) {
				CheckBox chbox = (CheckBox) ch;
				if (chbox.isChecked()) {
					if (chbox.getTag() instanceof String)
					currentCats.add((String) chbox.getTag());
				}
			}
		}
		
		// When every category is ticked, the list is cleared, so "all ticked" is sent the same as
		// "none ticked". For example, 3 categories all ticked gives a size of 3, which equals 4 −
		// 1. With no categories, 0 equals 1 − 1, and the empty list stays empty.
		if (currentCats.size() == categories.getChildCount() - 1) currentCats.clear();
		searchConditionsChanged();
	}

	private void searchConditionsChanged() {
		List<String> cats;
		String query;
		// Filters only apply while the pane is open. When it is hidden, a fresh empty list and an
		// empty query are sent, but the field text and currentCats are kept for the next time it
		// opens.
		if (filterPane.getVisibility() == View.VISIBLE) {
			query = queryField.getEditableText().toString();
			cats = currentCats;
		} else {
			query = "";
			cats = new ArrayList<String>();
		}
		activity().setFilter(query, cats);
	}
	
	protected void closeMenu() {
		// Only schedules the close: the drawer closes 250 ms later on the thread that created the
		// Handler. This is why callers may call it before or after their other steps.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				activity().closeDrawer();
			}
		}, 250);
	}
	
	/**
	 * The header takes the text of the mode's own button and the functions view is hidden. The
	 * setters below follow the same pattern.
	 */
	public void setChains() {
		header_text.setText(chains.getText());
		functions.setVisibility(View.GONE);
	}
	public void setOffers() {
		header_text.setText(offers.getText());
		functions.setVisibility(View.GONE);
	}
	public void setObserved() {
		header_text.setText(observed.getText());
		functions.setVisibility(View.GONE);
	}
	public void setDownloaded() {
		header_text.setText(downloaded.getText());
		functions.setVisibility(View.GONE);
	}
	/**
	 * Ids other than these four buttons are ignored.
	 */
	protected void setMode(View activeModeBut) {
		switch (activeModeBut.getId()) {
			case R.id.chains: setChains(); break;
			case R.id.offers: setOffers(); break;
			case R.id.downloaded: setDownloaded(); break;
			case R.id.observed: setObserved(); break;
		}
	}

	@Subscribe public void dummy(IndexChanged ic) {
		
	}


	
	/**
	 * A new category set rebuilds the boxes, which clears any ticked categories and re-sends the
	 * filter.
	 */
	@Subscribe
	public void onEvent(final CategoriesChanged changed) {
		updateCategories();	
	}
	
	
	/**
	 * normal_header is hidden in both branches; only no_net changes visibility. Without a network,
	 * the chains, offers, observed and my buttons turn dark gray, and their own backgrounds are
	 * restored when the network returns. The downloaded button is left as it is in both cases.
	 */
	public void setNetworkAvilable(boolean isAv) {
		if (isAv) {
			normal_header.setVisibility(View.GONE);
			no_net.setVisibility(View.GONE);
			
			chains.setBackgroundResource(R.drawable.shops_button);
			offers.setBackgroundResource(R.drawable.offers_button);
			observed.setBackgroundResource(R.drawable.observed_button);
			my.setBackgroundResource(R.drawable.forme_button);
		} else {
			normal_header.setVisibility(View.GONE);
			no_net.setVisibility(View.VISIBLE);
			
			chains.setBackgroundResource(R.drawable.dark_gray_button);
			offers.setBackgroundResource(R.drawable.dark_gray_button);
			observed.setBackgroundResource(R.drawable.dark_gray_button);
			my.setBackgroundResource(R.drawable.dark_gray_button);
		}
	}

}
