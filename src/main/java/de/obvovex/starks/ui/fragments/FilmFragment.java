/*
 * Shows one film's detail page: a poster sized from the screen height, title, release date, age
 * rating, duration, and a WebView page that joins the synopsis, staff and cast HTML. The film
 * comes from the constructor or, after recreation, from the JSON kept in the arguments. Play asks
 * MainActivity to open the player. Download first sends the public key and requests the film key
 * on a background thread. Back on the UI thread it starts FilesLoader if a symmetric key exists.
 * The loader's callbacks switch the page between progress, play and download states, and delete
 * the film's data on failure.
 */
package de.obvovex.starks.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import de.obvovex.DebeseApp;
import de.obvovex.ga.GoogleAnalyticsHandler;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Cast;
import de.obvovex.model.Film;
import de.obvovex.model.Staff;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.transport.FilesLoader;
import de.obvovex.transport.PictureLoader;
import de.obvovex.transport.TransportListener;
import de.obvovex.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FilmFragment extends OverLayFragment {

	/**
	 * Shown when the film has no local subtitles, and hidden while files load.
	 */
	private View download;
	private View play;
	View progressLayout;
	/**
	 * Set by the film constructor or parsed from the "film" argument in onCreateView; stays null
	 * if that JSON fails to parse.
	 */
	private Film film;
	private ArrayList<Cast> castList;
	private ArrayList<Staff> staffList;

	/**
	 * The system uses this constructor when it recreates the page; onCreateView then takes the
	 * film from the arguments.
	 */
	public FilmFragment() {
	}

    /**
     * Leaves film unset and adds no arguments, so a "film" JSON argument must be supplied before
     * onCreateView runs.
     */
    public FilmFragment(String backButtonTitle, MainActivity.ActionBarState.Type type) {
        super(backButtonTitle, type);
    }

	/**
	 * Keeps the film as a field and also as JSON under "film" in the arguments, so the page can be
	 * rebuilt after the system recreates it.
	 */
	public FilmFragment(Film f, String backButtonTitle) {
        super(backButtonTitle, MainActivity.ActionBarState.Type.FILM_DESCRIPTION);
		this.film = f;
		Bundle args = new Bundle();
		args.putString("film", f.getJson().toString());
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments are parsed only when the field is empty, as after recreation; a parse
		// failure is logged and film stays null.
		if (film == null) {
			try {
				film = new Film(new JSONObject(getArguments().getString("film")));
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}
		View view = inflater.inflate(R.layout.fragment_film, container, false);
        // Returning true consumes every touch that reaches the root view, so it is not passed
        // further.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

		ImageView pic = (ImageView) view.findViewById(R.id.film_picture);
		setImageDimensions(pic);
		TextView name = (TextView) view.findViewById(R.id.film_name);
		TextView brief = (TextView) view.findViewById(R.id.film_brief);
		TextView filmDuration = (TextView) view.findViewById(R.id.film_duration);
		TextView airDate = (TextView) view.findViewById(R.id.film_airDate);
		WebView synops = (WebView) view.findViewById(R.id.film_description);
		TextView fsk = (TextView) view.findViewById(R.id.film_fsk);
		
		// Starts as an empty list, but the film's getters may replace it with null, hence the null
		// checks below.
		castList = new ArrayList<Cast>();
		if (film != null) {
			castList = film.getCastsList();
			staffList =  new ArrayList<Staff>();
			staffList = film.getStaffsList();
		}
		// Concatenates one HTML fragment per cast member, in list order.
		StringBuffer sb = new StringBuffer();
		if (castList != null) {
			for (int i = 0; i < castList.size();i++) {
				sb.append(castList.get(i).toHTML());

			} 
		} else Log.d("FilmFragment", "castList null");
		
		StringBuffer sb2 = new StringBuffer();
		if (staffList != null) {
			for (int i = 0; i < staffList.size();i++) {		
				// Staff entries also turn CRLF line breaks into <br> tags before joining.
				sb2.append(staffList.get(i).toHTML().replace("\r\n", "<br>"));

			} 
		} else Log.d("FilmFragment", "staffList null");
		
		download = view.findViewById(R.id.film_download);
		// Hidden until the subtitle checks below decide which button to show.
		download.setVisibility(View.GONE);
		play = view.findViewById(R.id.film_play);
		progressLayout = view.findViewById(R.id.film_item_progress_layout);

		pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The logo stays as a placeholder until the loader shows the poster.
		pic.setImageResource(R.drawable.logo);
		PictureLoader.getLoader().displayImage(film.getPictureUrl(), pic, PictureLoader.DISPLAY_IMAGE_OPTIONS);
		// SET DATA
		filmName = film.getTitle();
		name.setText(film.getTitle());
		airDate.setText(getString(R.string.release_date) + " " + film.getAirDate());
		brief.setText(film.getBrief());
		// Removes every "Ab" from the rating text, e.g. "Ab 12" becomes " 12".
		fsk.setText(film.getFsk().replace("Ab", "") );
		filmDuration.setText( film.getDuration() + " " + getString(R.string.minutes));
		synops.getSettings().setJavaScriptEnabled(true);
		// CRLF becomes <br>, the HTML is parsed to styled text, and Linkify adds URL spans;
		// Html.toHtml then writes those spans back out as links.
		Spannable sp = new SpannableString(Html.fromHtml(film.getSynopsis().replace("\r\n", "<br>")));
		Linkify.addLinks(sp, Linkify.WEB_URLS);
		String html = "<body>"+Html.toHtml(sp)+"</body>";
		// The round trip through Html.fromHtml and Html.toHtml reduces staff and cast markup to
		// what Android's Html class supports.
		String staffHtml = Html.toHtml(Html.fromHtml(sb2.toString()));
		String castHtml = Html.toHtml(Html.fromHtml(sb.toString()));
		// One page holds synopsis, staff and cast, loaded as data rather than as a URL whose '#'
		// would end it; the inline body style sets the dark background, padding and white text.
		synops.loadDataWithBaseURL(null, "<html><head>\n"
				+ "</head>\n" +
				"<body style='background:#231f20;margin: 0px; padding-top: 0px;font-family: Open Sans, sans-serif;font-size:14px;" +
				"padding-top: 10px; color:#ffffff'>" + "\n" + html + "<br/>" +
				"<font color=#58D3F7> " + this.getResources().getString(R.string.film_stab) + "</font><br/> " +
				staffHtml + "<br/>" +
				"<font color=#58D3F7>" + this.getResources().getString(R.string.film_cast) + "</font><br/>"+ castHtml
				+ "</body>\n</html>", "text/html", "UTF-8", null);
		// Sets the WebView's own background colour; the page body paints #231f20 over it.
		synops.setBackgroundColor(Color.BLACK);

		// Logs an analytics event, then asks MainActivity to open the player with this page's back
		// button title.
		View.OnClickListener playerListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalyticsHandler.sendEventParams(activity, "Playback",
						"Play Button Pressed", film.getTitle(),
						DebeseApp.getEmail(getActivity()));
				((MainActivity) getActivity()).showStarksFragment(film, backButtonTitle);
			}
		};
		final View.OnClickListener downloadListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isNetworkAvailable(getActivity())) {
					loadFilmFiles(film, progressLayout);
				} else {
					showConnectionErrorToast();
				}
			}
		};

		// A non-empty local subtitles path means the files are already on the device, so play is
		// offered instead of download.
		if (!TextUtils.isEmpty(film.getLocalSubtitlesPath())) {
			play.setVisibility(View.VISIBLE);
			download.setVisibility(View.GONE);
		} else {
			play.setVisibility(View.GONE);
			download.setVisibility(View.VISIBLE);
		}

		// An empty subtitle URL hides download with INVISIBLE, which, unlike GONE, keeps its space
		// in the layout.
		if (film.getSubtitleUrl().equals("")) {
			download.setVisibility(View.INVISIBLE); 
		}

		play.setOnClickListener(playerListener);
		download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v){
                GoogleAnalyticsHandler.sendEventParams(activity, "Download", "Download Button Pressed ", film.getTitle(), DebeseApp.getEmail(getActivity()));
				if (Utils.isNetworkAvailable(getActivity())) {
					// Created on the UI thread, then used from both the worker and the UI callback
					// to check the key.
					final HttpClientHelper helper = new HttpClientHelper(getActivity(), StarksApp.getType());
					// The key requests run off the UI thread; the key check is back on it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The public key is sent before the film key is requested. Any
								// exception is logged, and the key check on the UI thread still
								// runs.
								helper.sendPublicKey();
								helper.getKeyFromServer(film.getId());
							} catch (Exception e) {
								Crashlytics.logException(e);
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Files are fetched only once the film has a symmetric key,
									// and only while the page is still attached.
									if (getActivity() != null && helper.movieHasSymKey(film.getId())) {
										loadFilmFiles(film, progressLayout);
									}
								}
							});
						}
					}).start();
				}
				else{
					showConnectionErrorToast();
				}
			}
		});

		return view;
	}

	/**
	 * Height is 45% of the screen height, computed in integer arithmetic, and width is 70% of that
	 * height. For example, 1920 px gives 1920*45/100 = 864 high and 70*864/100 = 604.8, rounded to
	 * 605 wide. The image must already have layout params from the inflated layout.
	 */
	private void setImageDimensions(ImageView pic) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float heightPx = outMetrics.heightPixels * 45 / 100;
		float widthPx = (70 * heightPx) / 100;
		pic.getLayoutParams().height = Math.round(heightPx);
		pic.getLayoutParams().width = Math.round(widthPx);
	}

	/**
	 * Shows progress and hides download, then hands the progress bar and label to FilesLoader,
	 * which reports back through the listener.
	 */
	private void loadFilmFiles(final Film film, final View progressLayout) {
		progressLayout.setVisibility(View.VISIBLE);

        TransportListener transportListener = new TransportListener() {
            @Override
            public void onComplete(ArrayList<Film> films) {
            }

            @Override
            public void onComplete(boolean success) {
                // Callbacks may arrive after the page is detached, so they check getActivity()
                // first and post UI changes to the UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.GONE);
                            play.setVisibility(View.VISIBLE);
                            download.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onFailed(Exception e) {
                Log.e("FilmsListAdapter", "File load error", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.GONE);
                            download.setVisibility(View.VISIBLE);
                            play.setVisibility(View.GONE);
                            // Deleting the film's data on failure clears any partial download.
                            StarksApp.deleteFilmData(getActivity(), film);
                        }
                    });
                }
            }
        };

		FilesLoader filesLoader = new FilesLoader(getActivity(), transportListener, StarksApp.getType());
		download.setVisibility(View.GONE);
		ProgressBar pb = (ProgressBar)progressLayout.findViewById(R.id.film_item_progress_bar);
		TextView tv = (TextView)progressLayout.findViewById(R.id.film_item_complete_label);
		filesLoader.loadFilmFiles(getActivity(), film, pb, tv);
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread; shows a short centred toast.
	 */
	private void showConnectionErrorToast() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast t = Toast.makeText(getActivity().getBaseContext(),
						R.string.connection_error, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}
}
