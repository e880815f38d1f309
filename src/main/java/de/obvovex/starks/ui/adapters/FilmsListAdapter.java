/*
 * Feeds films into an Android list view for one of three sections (all films, my films or preview
 * films), chosen by the type given at construction. setFilmsList and setSearchQuery decide which
 * films are shown. With a search query, films saved in DBHelper for the current country are
 * filtered by title. Without one, the list passed in is shown, with preview films sorted by date
 * of air. getView binds each row through a ViewHolder, checks whether the film is saved in my
 * films, and wires the play, open, delete and download buttons. A download first requests the
 * film's symmetric key on a worker thread, then loads the files through FilesLoader and updates
 * the row back on the UI thread.
 */
package de.obvovex.starks.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.obvovex.DebeseApp;
import de.obvovex.ga.GoogleAnalyticsHandler;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.ui.fragments.FilmsListFragment;
import de.obvovex.transport.FilesLoader;
import de.obvovex.transport.PictureLoader;
import de.obvovex.transport.TransportListener;
import de.obvovex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The download threads started here change no row views themselves; they post their results back
 * to the activity's UI thread through runOnUiThread.
 */
public class FilmsListAdapter extends BaseAdapter {
	
	// 0 - all films, 1 - my films, 2 - preview films
	private int type;
	/**
	 * Rows shown by getCount, getItem and getView. Without a search this is the very list passed
	 * to setFilmsList, so sorting or removing here also changes the caller's list.
	 */
	private ArrayList<Film> filmsArray;
	/**
	 * When true, my films rows show their delete button and taps on the row body no longer open
	 * the film.
	 */
	private boolean deleteMode;
	private FilmsListFragment fragment;
	/**
	 * Activity of the fragment at construction time; used for database access, view inflation and
	 * posting work back to the UI thread.
	 */
	private Activity context;
	/**
	 * Last list given to setFilmsList; setSearchQuery reapplies the filter to it.
	 */
	private ArrayList<Film> allFilms;
	private ArrayList<Film> previewFilms;
	/**
	 * An empty or null query means no search, and setFilmsList then shows the given list as is.
	 */
	private String searchQuery;
	/**
	 * Search source read from the database on the first search and cached until deleteFilm clears
	 * it; for my films it holds the my movies section only.
	 */
	private ArrayList<Film> allWithPreviewFilms;

	/**
	 * searchQuery starts empty, so the first setFilmsList shows the given list without filtering.
	 */
	public FilmsListAdapter(FilmsListFragment fragment, int type) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.type = type;
		this.filmsArray = new ArrayList<Film>();
		this.allFilms = new ArrayList<Film>();
		searchQuery = "";
	}

	/**
	 * Chooses the rows for the current search state but does not call notifyDataSetChanged itself;
	 * setSearchQuery does that after calling it.
	 */
	public void setFilmsList(ArrayList<Film> filmsList) {
		String country = DebeseApp.COUNTRY;
		Log.i("COUNTRY", "setFilmsList "+country);
		allFilms = filmsList;
		previewFilms =  DBHelper.getInstance(context).getSavedFilms(DBHelper.FilmSection.PREVIEW_MOVIES, country);
		// A search ignores filmsList and filters films saved for the current country. Example: the
		// query "NIGHT" keeps a film titled "The Long Night", since both sides are lowercased
		// before contains.
		if((searchQuery!=null)&&(!"".equals(searchQuery))){
			
			  if(type == FilmsListFragment.GLOBAL){
				  // Built once from the all movies section followed by the preview movies section;
				  // later searches reuse the cached list instead of reading the database again.
				  if(allWithPreviewFilms == null){
					  allWithPreviewFilms = DBHelper.getInstance(context).getSavedFilms(DBHelper.FilmSection.ALL_MOVIES, country);
					  allWithPreviewFilms.addAll(DBHelper.getInstance(context).getSavedFilms(DBHelper.FilmSection.PREVIEW_MOVIES, country));
					  
				  }                          
				  // A fresh list, so filtering never changes allFilms or the cached source.
				  filmsArray = new ArrayList<Film>();
				  for (Film film : allWithPreviewFilms){
					  if(film.getTitle().toLowerCase().contains(searchQuery.toLowerCase())) {
						  filmsArray.add(film);
					  }
				  }
			  }else if (type == FilmsListFragment.VORSCHAU){
				  // Same source as the all films search; only the sort below differs.
				  if(allWithPreviewFilms == null){
					  allWithPreviewFilms = DBHelper.getInstance(context).getSavedFilms(DBHelper.FilmSection.ALL_MOVIES, country);
					  allWithPreviewFilms.addAll(DBHelper.getInstance(context).getSavedFilms(DBHelper.FilmSection.PREVIEW_MOVIES, country));
				  }                        
				  filmsArray = new ArrayList<Film>();
				  for (Film film : allWithPreviewFilms){
					  if(film.getTitle().toLowerCase().contains(searchQuery.toLowerCase())){
						  filmsArray.add(film);
				 
					  }
				 }
				 	// Preview results are ordered by date of air, oldest first. A film whose date
				 	// of air does not parse (null) counts as the oldest.
				 	Collections.sort(filmsArray , new Comparator<Film>() {
						@Override
						public int compare(Film film1, Film film2) {
							Date d1 = film1.getDateOfAir();
							Date d2 = film2.getDateOfAir();
							// Example: d1 null and d2 set gives 0 - 1 = -1, so the undated film
							// sorts first; both null gives 0, so the two compare as equal.
							if (d1 == null || d2 == null) return (d1 == null ? 0 : 1) - (d2 == null ? 0 : 1);
							return d1.compareTo(d2);
						}
						});
					
			  }else if (type == FilmsListFragment.MY){
				  // A my films search looks only at the my movies section.
				  if(allWithPreviewFilms == null){ 
					  allWithPreviewFilms = DBHelper.getInstance(context).getSavedFilms(DBHelper.FilmSection.MY_MOVIES, country);
				}
				filmsArray = new ArrayList<Film>();
					for (Film film : allWithPreviewFilms){
						if(film.getTitle().toLowerCase().contains(searchQuery.toLowerCase())) {
							filmsArray.add(film);
						}
					}
			   }
				 
			} else{
				// Sorting here works in place on filmsList itself, so the caller's list is
				// reordered too.
				if (type == FilmsListFragment.VORSCHAU){
				 	filmsArray = filmsList;
			   	Collections.sort(filmsArray , new Comparator<Film>() {
						@Override
						public int compare(Film film1, Film film2) {
							Date d1 = film1.getDateOfAir();
							Date d2 = film2.getDateOfAir();
							if (d1 == null || d2 == null) return (d1 == null ? 0 : 1) - (d2 == null ? 0 : 1);
							return d1.compareTo(d2);
						}
					});	
				}
				else{
					filmsArray = filmsList;
			   	}
			}  
	}

	/**
	 * Returns true if films control elements are locked and false
	 * other wise
	 * @return - deleteMode
	 */
	public boolean isDeleteMode() {
		return deleteMode;
	}

	/**
	 * Files control elements lock/unlock
	 * @param deleteMode
	 */
	public void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
	}

	@Override
	public int getCount() {
		return filmsArray.size();
	}

	/**
	 * Returns selected film, if film is selected from 'my movies'
	 * already then this film is returned
	 */
	@Override
	public Object getItem(int position) {
		// Returns null on an empty list.
		Film f = null;
		if (filmsArray != null && filmsArray.size() > 0) {
			f = filmsArray.get(position);
			// Looked up by id on every call, so a film saved after the list was built is still
			// returned as its saved copy.
			Film myFilm = DBHelper.getInstance(context).getFilm(f.getId(), DBHelper.FilmSection.MY_MOVIES);
			if (myFilm != null) {
				f = myFilm;
			}
		}
		return f;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Inflates a new row without a parent and tags it with a fresh ViewHolder, so getView can
	 * always read the tag.
	 */
	private View inflateNew() {
		View ret = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.list_item_films, null);
		attachViewHolder(ret);
		return ret;
	}
	
	/**
	 * Looks each child view up once; getView then reaches them through the tag instead of calling
	 * findViewById on every bind.
	 */
	private void attachViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.picture = (ImageView) v.findViewById(R.id.film_item_picture);
		holder.titleTv = (TextView) v.findViewById(R.id.film_item_name);
		holder.briefTv = (TextView) v.findViewById(R.id.film_item_brief);
		holder.picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		holder.progressLay = (RelativeLayout) v.findViewById(R.id.film_item_progress_layout);
		holder.savedInMyLay = (LinearLayout) v.findViewById(R.id.film_saved_in_my_layout);
		holder.front = (LinearLayout) v.findViewById(R.id.front);
		holder.play = v.findViewById(R.id.film_item_play_butt);
		holder.download = v.findViewById(R.id.film_item_download_butt);
		holder.delete = (ImageView) v.findViewById(R.id.back);
		holder.progress = (ProgressBar) v.findViewById(R.id.film_item_load_progress);
		holder.actionLayout = (FrameLayout) v.findViewById(R.id.film_item_action_layout);
		v.setTag(holder);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// For my films, a recycled row is kept only if it already shows this position's title, and
		// any other recycled row is replaced by a new one. Example: a row that last showed "A" and
		// is asked to show "B" is inflated anew.
		if (convertView == null) {
			v = inflateNew();
		} else if (type == FilmsListFragment.MY && !filmsArray.get(position).getTitle().equals(
				((ViewHolder)convertView.getTag()).titleTv.getText().toString())) {
			v = inflateNew();
		} else {
			v = convertView;
		}
		// When a my movies record exists, it replaces the list's copy for everything bound below,
		// and inMy decides which buttons the row gets.
		Film fMy = DBHelper.getInstance(context).getFilm(filmsArray.get(position).getId(), DBHelper.FilmSection.MY_MOVIES);
		final boolean inMy = (fMy != null);
		final Film film = inMy ? fMy : filmsArray.get(position);
		final ViewHolder holder = (ViewHolder) v.getTag();
		// Reset first, because a recycled row keeps whatever visibility its previous film left.
		holder.actionLayout.setVisibility(View.VISIBLE);
		// A reused row drops the failed text of the film it showed before.
		holder.savedInMyLay.findViewById(R.id.film_saved_text).setVisibility(View.VISIBLE);
		holder.savedInMyLay.findViewById(R.id.film_failed_text).setVisibility(View.GONE);
		holder.titleTv.setText(film.getTitle());
		holder.briefTv.setText(film.getBrief());
		holder.picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// Both branches show the logo while the picture loads, then hand the picture to
		// PictureLoader, whose listener sets the action area once loading ends.
		if(Utils.isNetworkAvailable(context) != true ) {
			holder.picture = (ImageView) v.findViewById(R.id.film_item_picture);
			holder.picture.setImageResource(R.drawable.logo);
			PictureLoader.getLoader().displayImage(film.getPictureUrl(), holder.picture,
					PictureLoader.DISPLAY_LIST_IMAGES_OPTIONS, new PictureLoaderListener(holder, this));
		} 
		else if(Utils.isNetworkAvailable(context) == true){
			holder.picture = (ImageView) v.findViewById(R.id.film_item_picture);
			holder.picture.setImageResource(R.drawable.logo);
			PictureLoader.getLoader().displayImage(film.getPictureUrl(), holder.picture,
					PictureLoader.DISPLAY_LIST_IMAGES_OPTIONS,  new PictureLoaderListener(holder, this));
		}
		
                            
            // Built once per bind and shared by the play buttons. For all films it reloads the
            // film by id from the all movies section before opening it; other sections open the
            // row's film.
            final View.OnClickListener playFilmListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	GoogleAnalyticsHandler.sendEventParams(fragment.getActivity(), "Playback", "Play Button Pressed", film.getTitle(),DebeseApp.getEmail(context));
                            if (type == FilmsListFragment.GLOBAL) {
                                    fragment.showStarksFragment(DBHelper.getInstance(context).getFilm(film.getId(), DBHelper.FilmSection.ALL_MOVIES));
                            } else {
                                    fragment.showStarksFragment(film);
                            }
                    }
            };

            // All films rows: a saved film gets play, an unsaved one gets download.
            if (type == FilmsListFragment.GLOBAL) {
                    // set all list item state
                   
                    holder.progressLay.setVisibility(View.GONE);
                    if (inMy) {
                            holder.savedInMyLay.setVisibility(View.VISIBLE);
                            holder.progressLay.setVisibility(View.GONE);
                            holder.play.setVisibility(View.VISIBLE);
                            holder.play.setOnClickListener(playFilmListener);
                            holder.download.setVisibility(View.GONE);
                    } else {
                            holder.download.setVisibility(View.VISIBLE);
                            holder.play.setVisibility(View.GONE);
                            holder.savedInMyLay.setVisibility(View.GONE);
                            // Download for all films: request the film's key from the server, and
                            // load files only after that.
                            holder.download.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    	GoogleAnalyticsHandler.sendEventParams(context, "Download", "Download Button Pressed ", film.getTitle(), DebeseApp.getEmail(context));
                                            if (Utils.isNetworkAvailable(context)) {
                                                    holder.progressLay.setVisibility(View.VISIBLE);
                                                    holder.download.setVisibility(View.GONE);
                                                    //Network operations are done off the UI thread.

                                                    final HttpClientHelper httpClientHelper = new HttpClientHelper(
                                                                    fragment.getActivity(), StarksApp.getType());
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
				                                              // 1. We send our public key to the server
				                                              // 2. We request the symmetric key of the film from the server
            	            	                            	  try {
            	            	                            	      httpClientHelper.sendPublicKey();
				                                              httpClientHelper.getKeyFromServer(film.getId());
				                                              } catch (Exception e) {
				                                            	  // A failure is only logged. Execution still reaches
				                                            	  // the key check on the UI thread, which shows the
				                                            	  // failed state when no key arrived.
				                                            	  Crashlytics.logException(e);
				                                              }

				                                              // Row views may only be touched on the UI thread, so
				                                              // the result is posted back through the activity.
				                                              context.runOnUiThread(new Runnable() {
				                                                  @Override
				                                                  public void run() {
				                                              // Files are downloaded only when a symmetric key for
				                                              // this film is present. Otherwise the row offers
				                                              // download again and shows the failed text.
				                                              if(httpClientHelper.movieHasSymKey(film.getId())){
				                                                      loadFilmFiles(film, holder);
				                                              } else {
				                                                      showKeyFailed(holder);
				                                              }
				                                                  }
				                                              });
                                                        }
                                                    }).start();
                                            }else{
                                                    // With no network the row keeps its download button
                                                    // and only a toast is shown.
                                                    showConnectionErrorToast();
                                            }
                                    }
                            });
                    }
            } else {
                    // My films rows: the delete button follows delete mode, and play is shown in
                    // both modes.
                    if (type == FilmsListFragment.MY) {
                            holder.delete.setVisibility(isDeleteMode()? View.VISIBLE : View.GONE);
                            if (inMy) {
                                    holder.play.setVisibility(isDeleteMode()? View.VISIBLE : View.VISIBLE);
                                    holder.download.setVisibility(isDeleteMode()? View.GONE : View.GONE);
                            } else {
                                    // A film not found in my movies also gets download; this path
                                    // loads the files directly, without a key request.
                                    holder.play.setVisibility(isDeleteMode()? View.VISIBLE : View.VISIBLE);
                                    holder.download.setVisibility(View.VISIBLE);
                                    holder.download.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                    if (Utils.isNetworkAvailable(context)) {
                                                            holder.progressLay.setVisibility(View.VISIBLE);
                                                            holder.download.setVisibility(View.GONE);
                                                            loadFilmFiles(film, holder);
                                                    }else{
                                                            showConnectionErrorToast();
                                                    }
                                            }
                                    });
                            }
                    }
                    // Runs for my films and preview rows alike, after the my films block, so it
                    // hides the saved label and progress area; preview rows show the saved label
                    // again below when the film is in my movies.
                    holder.savedInMyLay.setVisibility(View.GONE);
                    holder.progressLay.setVisibility(View.GONE);
                    if (type == FilmsListFragment.VORSCHAU) {
                            holder.progressLay.setVisibility(View.GONE);
                            holder.play.setVisibility(View.GONE);
                            holder.download.setVisibility(View.VISIBLE);
                    		// A film whose subtitle URL is the empty string gets no download
                    		// button here.
                    		if((film.getSubtitleUrl()).equals("")){
                    			holder.download.setVisibility(View.GONE);
                    		}
                            // A saved preview film gets the same state as a saved film in all
                            // films.
                            if (fMy != null) {
                                    holder.savedInMyLay.setVisibility(View.VISIBLE);
                                    holder.progressLay.setVisibility(View.GONE);
                                    holder.play.setVisibility(View.VISIBLE);
                                    holder.play.setOnClickListener(playFilmListener);
                                    holder.download.setVisibility(View.GONE);
                            } else {
                                    holder.savedInMyLay.setVisibility(View.GONE);
                                    // Same key request and file load as in all films, but with the
                                    // activity as context and without the analytics event.
                                    holder.download.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                    if (Utils.isNetworkAvailable(context)) {
                                                            holder.progressLay.setVisibility(View.VISIBLE);
                                                            holder.download.setVisibility(View.GONE);
						                                	//Network operations are done off the UI thread.

                                                        final HttpClientHelper httpClientHelper = new HttpClientHelper(
                                                        				context, StarksApp.getType());
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
			                                                      // 1. We send our public key to the server
			                                                      // 2. We request the symmetric key of the film from the server
			                              	                      try {
			              	            	                        httpClientHelper.sendPublicKey();
			                                                      httpClientHelper.getKeyFromServer(film.getId());
			                                                      } catch (Exception e) {
			                                                    	  Crashlytics.logException(e);
			                                                      }
			                                                      
                                                                context.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                    if(httpClientHelper.movieHasSymKey(film.getId())){
                                                                            loadFilmFiles(film, holder);
                                                                    } else {
                                                                            showKeyFailed(holder);
                                                                    }
                                                                    }
                                                                });
                                                            }
                                                        }).start();
                                                    }else{
                                                            showConnectionErrorToast();
                                                    }
                                            }
                                    });
                            }
                    }

                    // Play opens the film on every non-all row; delete removes the row at the
                    // position this view was bound for.
                    holder.play.setOnClickListener(playFilmListener);
                    holder.delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    // Uses the position captured at bind time;
                                    // notifyDataSetChanged after a deletion rebinds the rows, so
                                    // the listeners get current positions.
                                    deleteFilm(position);
                            }
                    });
            }
  
            // Tapping the row body opens the film detail, except in delete mode, where taps are
            // ignored.
            final View.OnClickListener openFilmListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            if (!isDeleteMode()) {
                                    if (inMy) {
                                            fragment.showFilmFragment(fMy);
                                    } else {
                                            fragment.showFilmFragment(film);
                                    }
                            }
                    }
            };                     
            // Runs last for every section. An empty subtitle URL leaves the download slot
            // invisible but still taking space, overriding the choices made above.
            if (film != null) {
            	 if((film.getSubtitleUrl()).equals("")){
             		holder.download.setVisibility(View.INVISIBLE);
     			}
            }           
            holder.front.setOnClickListener(openFilmListener);
        return v;
	}

	/**
	 * Starts the file download for the film, feeding the row's progress bar and completion label;
	 * each listener callback posts back to the UI thread before touching the row.
	 */
	private void loadFilmFiles(final Film film, final ViewHolder holder) {
		FilesLoader filesLoader = new FilesLoader(context, new TransportListener() {
			@Override
			public void onFailed(Exception e) {
				// On failure the row returns to download with the failed text, and the film's
				// stored data is removed through StarksApp.deleteFilmData.
				Log.e("FilmsListAdapter", "File load error", e);
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.progressLay.setVisibility(View.GONE);
						holder.progress.setVisibility(View.GONE);
						holder.download.setVisibility(View.VISIBLE);
						holder.savedInMyLay.setVisibility(View.VISIBLE);
						holder.savedInMyLay.findViewById(R.id.film_saved_text).setVisibility(View.GONE);
						holder.savedInMyLay.findViewById(R.id.film_failed_text).setVisibility(View.VISIBLE);
						StarksApp.deleteFilmData(context, film);
					}
				});
			}
			
			@Override
			public void onComplete(ArrayList<Film> films) {
				
			}
			
			@Override
			public void onComplete(boolean isPlayAllTest) {
				// On success the row shows the saved text and play, then the fragment switches to
				// my films; isPlayAllTest is not read.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.progressLay.setVisibility(View.GONE);
						holder.savedInMyLay.setVisibility(View.VISIBLE);
						holder.savedInMyLay.findViewById(R.id.film_saved_text).setVisibility(View.VISIBLE);
						holder.savedInMyLay.findViewById(R.id.film_failed_text).setVisibility(View.GONE);
						holder.play.setVisibility(View.VISIBLE);
						holder.progress.setVisibility(View.GONE);
						fragment.showMyFilmsFragment();
					}
				});
			}
		}, StarksApp.getType());	
		// The progress views come from inside progressLay, which the download click has already
		// made visible.
		ProgressBar pb = (ProgressBar) holder.progressLay.findViewById(R.id.film_item_progress_bar);
		TextView tv = (TextView) holder.progressLay.findViewById(R.id.film_item_complete_label);
		filesLoader.loadFilmFiles(context, film, pb, tv);
	}
	
	/**
	 * No symmetric key came for the row's film: the row offers download again and shows the
	 * failed text.
	 */
	private void showKeyFailed(ViewHolder holder) {
		holder.progressLay.setVisibility(View.GONE);
		holder.download.setVisibility(View.VISIBLE);
		holder.savedInMyLay.setVisibility(View.VISIBLE);
		holder.savedInMyLay.findViewById(R.id.film_saved_text).setVisibility(View.GONE);
		holder.savedInMyLay.findViewById(R.id.film_failed_text).setVisibility(View.VISIBLE);
	}

	/**
	 * Called from a row's delete button with the position that row was bound for.
	 */
	private void deleteFilm(int position) {
		Film f = filmsArray.get(position);
		// Removes the film by object, not by index. When no search is active this also changes the
		// list passed to setFilmsList; otherwise that list drops it by id, and the search source
		// is read again without it.
		filmsArray.remove(f);
		// Walks backwards so that removing at i never shifts an index still to be visited; every
		// film with a matching id is removed, duplicates included.
		for (int i = allFilms.size() - 1; i >= 0; i--) {
			if (allFilms.get(i).getId().equals(f.getId())) allFilms.remove(i);
		}
		allWithPreviewFilms = null;
		// Deletes the film's stored data, then redraws the list from the shortened filmsArray.
		StarksApp.deleteFilmData(context, f);
		notifyDataSetChanged();
	}
	
	/**
	 * Posts to the UI thread, so it works whether called from a click or from a worker thread; the
	 * toast is short and centred.
	 */
	private void showConnectionErrorToast(){
		context.runOnUiThread(new Runnable() { 
			public void run() { 
				Toast t = Toast.makeText(context.getBaseContext(),R.string.connection_error, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}
	
	/**
	 * A non-static inner class: it reads the adapter's type directly, while delete mode comes from
	 * the adapter passed in, which getView supplies as this.
	 */
	class PictureLoaderListener implements ImageLoadingListener {
		
		ViewHolder holder;
		FilmsListAdapter adapter;
		
		public PictureLoaderListener(ViewHolder holder, FilmsListAdapter adapter) {
			this.holder = holder;
			this.adapter = adapter;
		}
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			// The action area is shown whatever the outcome; only my films rows also reset their
			// buttons.
			holder.actionLayout.setVisibility(View.VISIBLE);
			if (type == FilmsListFragment.MY) {
				holder.delete.setVisibility(adapter.isDeleteMode() ? View.VISIBLE : View.GONE);
				// After a failed picture, delete mode hides play, while a loaded picture keeps
				// play shown in both modes.
				holder.play.setVisibility(adapter.isDeleteMode() ? View.GONE : View.VISIBLE);
				// Every film in my films is saved, so no picture failure offers its download.
				holder.download.setVisibility(View.GONE);
		}
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			holder.actionLayout.setVisibility(View.VISIBLE);
			if (type == FilmsListFragment.MY) {
			holder.delete.setVisibility(adapter.isDeleteMode()? View.VISIBLE : View.GONE);
			holder.play.setVisibility(adapter.isDeleteMode()? View.VISIBLE : View.VISIBLE);
			}
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			holder.actionLayout.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Tag of every row inflated here; getView casts the tag back to reach these views.
	 */
	private class ViewHolder {
		ImageView picture;
		TextView titleTv;
		View play;
		View download;
		ProgressBar progress;
		FrameLayout actionLayout;
		TextView briefTv;
		RelativeLayout progressLay;
		LinearLayout savedInMyLay;
		LinearLayout front;
		ImageView delete;
	}

	/**
	 * Reapplies the filter to the last full list and redraws it; an empty or null query shows that
	 * list unfiltered again.
	 */
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
		setFilmsList(allFilms);
		notifyDataSetChanged();
		
	}

}
