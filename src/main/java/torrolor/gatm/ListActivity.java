/*
 * Shows one tab of a meme picker, chosen by the START intent extra ("browse", "create" or
 * "custom"), and lets the user filter, sort and open its items. onCreate reads several text files
 * in the app's external files folder into a MemeList, builds a MemeGridAdapter over it, and starts
 * background list tasks whose callbacks reload those files. The MemeList holds every loaded item,
 * while the adapter holds only the filtered, sorted subset on screen. A view must therefore be
 * rebuilt from the MemeList after any change. Viewed times, favorites and user-made items are
 * written back to the same files. Static flags on MainActivity tell onResume when another screen
 * has changed the data.
 */
package torrolor.gatm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class ListActivity extends Activity {
	/**
	 * Full set of loaded items. Lookups by id, saving and filter rebuilds all read from here, not
	 * from the adapter.
	 */
	private MemeList memes;
	/**
	 * Resource ids of the filter box, custom-meme button and list view. onCreate picks them to
	 * match the layout chosen for the start mode.
	 */
	private int filterId, customButtonId, listId;
	/**
	 * Shared comparator for every adapter sort. Its sortMode (1 name, 2 popularity, 3 newest) is
	 * saved to preferences under the start-mode key and copied to MainActivity in onDestroy.
	 */
	private MemeInfoComparator sortSettings;
	private MemeGridAdapter adapter;
	private NewestListTask newestTask;
	private DownloadableListTask downloadableTask;
	/**
	 * One of "browse", "create" or "custom". It decides the layout, which items are kept while
	 * loading, and which screen an item click opens.
	 */
	private String startMode;
	private ProgressDialog progressDialog;
	/**
	 * Written by the download worker thread and read later inside a runOnUiThread runnable, so the
	 * name can reach the dialog.
	 */
	private String progressMessage;
	/**
	 * browseTab, createTab and customTab are the values stored under "starttab" in onResume.
	 */
	private final int browseTab = 0, customTab = 2, createTab = 1, thirdTab = 3;
	/**
	 * While true, onBackPressed ignores the back key. It is set during onCreate and from an item
	 * click until the started screen returns a result.
	 */
	private boolean busy;
	
	/**
	 * Moves "custommemes" from internal storage into the external files folder, line by line with
	 * "\n" endings. If no internal file exists, it creates an empty external one when missing, so
	 * loadCustomMemes always has a file to open.
	 */
	private void migrateCustomFile() {
		File file = new File(getFilesDir() + File.separator + "custommemes");
		if (file.isFile()) {
			try {
				InputStream inStream = openFileInput("custommemes");
				InputStreamReader inStreamReader = new InputStreamReader(inStream);
				BufferedReader bufferedReader = new BufferedReader(inStreamReader);
				String line, migrating = "";
				
				while ((line = bufferedReader.readLine()) != null) {
					migrating += line + "\n";
				}
				bufferedReader.close();
				
				File newFile = new File(getExternalFilesDir(null), "custommemes");
				BufferedWriter writer = new BufferedWriter(new FileWriter(newFile));
				try {
					writer.write(migrating);
				} finally {
					writer.close();
				}
					 
				// The internal copy is deleted only after the write succeeded. An IOException
				// jumps past this line, so the old file stays and the move is tried again on the
				// next start.
				file.delete();
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File newFile = new File(getExternalFilesDir(null), "custommemes");
			if (!newFile.isFile()) {
				try {
					BufferedWriter writer = new BufferedWriter(new FileWriter(newFile));
					writer.write("");
					writer.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Creates an empty "viewed" file when none exists, so loadViewed's open does not fail on first
	 * run.
	 */
	private void ensureViewedFile() {
		File newFile = new File(getExternalFilesDir(null), "viewed");
		if (!newFile.isFile()) {
			try {
				BufferedWriter writer = new BufferedWriter(new FileWriter(newFile));
				writer.write("");
				writer.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates an empty "favorite" file when none exists, for the same reason as the viewed file.
	 */
	private void ensureFavoriteFile() {
		File newFile = new File(getExternalFilesDir(null), "favorite");
		if (!newFile.isFile()) {
			try {
				BufferedWriter writer = new BufferedWriter(new FileWriter(newFile));
				writer.write("");
				writer.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads "id lastSeen" lines as written by saveViewed; for example "42 1380000000" sets item
	 * 42's lastSeen. Ids not present in memes are ignored, so this must run after the item
	 * loaders.
	 */
	private void loadViewed() {
		try {
			String line, error = null;
			File file = new File(getExternalFilesDir(null), "viewed");
		    InputStream is = getContentResolver().openInputStream(Uri.fromFile(file));
			InputStreamReader inStreamReader = new InputStreamReader(is);
			BufferedReader bufferedReader = new BufferedReader(inStreamReader);
			while ((line = bufferedReader.readLine()) != null) {
				// A blank line splits into one token, so, like any line without exactly two parts,
				// it counts as a read error.
				String[] split = line.split(" ");
				MemeInfo memeInfo;
				if (split.length == 2) {
					try {
						long memeId = Long.parseLong(split[0]);
						long lastViewed = Long.parseLong(split[1]);
						
						if ((memeInfo = memes.findById(memeId)) != null) {
							memeInfo.setLastSeen(lastViewed);
						}
					} catch (NumberFormatException e) {
						// Only one error message is kept. Bad lines are skipped, and a single
						// toast is shown after the whole file is read.
						error = getString(R.string.errReading);
					}
				} else {
					error = getString(R.string.errReading);
				}
			}
			bufferedReader.close();
			if (error != null) {
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Reads "id true/false" lines as written by saveFavorites. Boolean.parseBoolean yields true
	 * only for "true" in any case and false for any other text without error, so only a bad id
	 * raises NumberFormatException here.
	 */
	private void loadFavorites() {
		try {
			String line, error = null;
			File file = new File(getExternalFilesDir(null), "favorite");
			InputStream is = getContentResolver().openInputStream(Uri.fromFile(file));
			InputStreamReader inStreamReader = new InputStreamReader(is);
			BufferedReader bufferedReader = new BufferedReader(inStreamReader);
			while ((line = bufferedReader.readLine()) != null) {
				String[] split = line.split(" ");
				MemeInfo memeInfo;
				if (split.length == 2) {
					try {
						long memeId = Long.parseLong(split[0]);
						boolean isFavorite = Boolean.parseBoolean(split[1]);
						
						if ((memeInfo = memes.findById(memeId)) != null) {
							memeInfo.setFavorite(isFavorite);
						}
					} catch (NumberFormatException e) {
						error = getString(R.string.errReading);
					}
				} else {
					error = getString(R.string.errReading);
				}
			}
			bufferedReader.close();
			if (error != null) {
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads user-made items, one per line as "id ### name ### thumbFile ### fullFile". During
	 * onCreate the adapter is still null, so items only go into memes and setupList later shows
	 * them.
	 */
	private void loadCustomMemes() {
		boolean addedSomeMemes = false;
		try {
			String line, error = null;
			File file = new File(getExternalFilesDir(null), "custommemes");
		    InputStream is = getContentResolver().openInputStream(Uri.fromFile(file));
			InputStreamReader inStreamReader = new InputStreamReader(is);
			BufferedReader bufferedReader = new BufferedReader(inStreamReader);

			while ((line = bufferedReader.readLine()) != null) {
				// A name that itself contains " ### " splits into more than four parts, so that
				// line is rejected as unreadable.
				String[] split = line.split(" ### ");
				MemeItem memeItem;
				if (split.length == 4) {
					try {
						// Custom items start with a view count of 0.
						memeItem = new MemeItem(Long.parseLong(split[0]), split[1], split[2], 
								split[3], 0);
						if (memes.addItem(memeItem) && adapter != null) {
							addedSomeMemes = true;
							adapter.add(memeItem);
						}
					} catch (NumberFormatException e) {
						error = getString(R.string.errCustomUnreadable);
					}
				} else {
					error = getString(R.string.errCustomUnreadable);
				}
			}	
			bufferedReader.close();
			if (error != null) {
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		// Sorts once after the loop, not after each add, and only when something reached the
		// adapter.
		if (adapter != null && addedSomeMemes) {
			adapter.sort(sortSettings);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rewrites the whole "custommemes" file from the MemeItem entries in memes, in the format
	 * loadCustomMemes reads. For example, id 7, name "Cat", thumb "t.png" and full "f.png" becomes
	 * "7 ### Cat ### t.png ### f.png".
	 */
	private void saveCustomMemes() {
		try {
			String customMemesString = "";
			for (MemeInfo memeInfo : memes) {
				if (memeInfo instanceof MemeItem) {
					MemeItem memeItem = (MemeItem) memeInfo;
					customMemesString += memeItem.getId() + " ### " + memeItem.getName() + " ### " + 
							memeItem.getThumbFile() + " ### " + memeItem.getFullFile() + "\n";
				}
			}
			File file = new File(getExternalFilesDir(null), "custommemes");
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(customMemesString);
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites "viewed" with one "id lastSeen" line for every item currently in memes. Entries in
	 * the old file for ids not loaded now are not carried over.
	 */
	private void saveViewed() {
		try {
			String viewedString = "";
			for (MemeInfo memeInfo : memes) {
				viewedString += memeInfo.getId() + " " + memeInfo.getLastSeen() + "\n";
			}
			File file = new File(getExternalFilesDir(null), "viewed");
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(viewedString);
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites "favorite" with one "id true/false" line for every item in memes, the format
	 * loadFavorites parses.
	 */
	private void saveFavorites() {
		try {
			String viewedString = "";
			for (MemeInfo memeInfo : memes) {
				viewedString += memeInfo.getId() + " " + memeInfo.isFavorite() + "\n";
			}
			File file = new File(getExternalFilesDir(null), "favorite");
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(viewedString);
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void setupList() {
		AbsListView memeListView;
		
		// view mode 21 is the grid, anything else the list
		if (MainActivity.viewMode == 21) {
			// The cast must match the layout onCreate picked with the same viewMode test: grid
			// layouts for 21, list layouts otherwise.
			memeListView = (GridView) findViewById(listId);
		} else {
			memeListView = (ListView) findViewById(listId);
		}
		
		// Receives the subset of memes chosen by the custom-mode flag, plus a flag telling whether
		// this is the browse tab.
		adapter = new MemeGridAdapter(this, memes.getItems("custom".equals(startMode)), 
				sortSettings, "browse".equals(startMode));
		adapter.sort(sortSettings);
		memeListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		memeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Back stays blocked from here until onActivityResult clears it, or below when no
				// screen starts.
				busy = true;
				// Counts every item click in preferences, including clicks that end in a toast and
				// open nothing.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ListActivity.this);
				int rateReminderClicks = preferences.getInt("ratereminderclicks", 0);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("ratereminderclicks", ++rateReminderClicks);
				editor.commit();
				Intent myIntent = null;
				// The instanceof checks run in this order, so an item matching more than one type
				// takes the first matching branch.
				if (adapter.getItem(position) instanceof CustomMeme) {
					boolean hasMemeResource = true;
					
					CustomMeme customMeme = (CustomMeme) adapter.getItem(position);
					// For an item not marked ready, the full image is looked for under sourceName,
					// and a downloaded thumbnail stored under the sourceUrl name is removed when a
					// bundled thumbnail resource exists for that id.
					if (!customMeme.ready) {
						File sourceFile = new File(getExternalFilesDir(null), customMeme.sourceName);
						File thumbFile = new File(getExternalFilesDir(null), customMeme.sourceUrl);
						
						hasMemeResource = sourceFile.exists();
						
						if (thumbFile.exists() && memes.hasThumbResource(customMeme.getId())) {
							Log.d("DownloadMeme", "Deleting duplicate thumb");
							thumbFile.delete();
						}
					}
					
					// Offline use needs the image already on disk. Browse mode always needs a
					// connection, even when the file exists.
					if (!hasMemeResource && !isOnline()) {
						Toast.makeText(ListActivity.this, getString(R.string.msgHaventDownloaded),
								Toast.LENGTH_LONG).show();
					} else if ("browse".equals(startMode) && !isOnline()) {
						Toast.makeText(ListActivity.this, getString(R.string.msgBrowseMustBeOnline),
								Toast.LENGTH_LONG).show();
					} else {
						
						myIntent = "browse".equals(startMode) ? new Intent(ListActivity.this,
								RegularBrowseActivity.class) : new Intent(ListActivity.this,
								RegularDisplayActivity.class);
						
						myIntent.putExtra("memeId", customMeme.getId());
						myIntent.putExtra("meme", customMeme);
						if (memes.hasThumbResource(customMeme.getId())) {
							myIntent.putExtra("hasThumbResource", true);
						}
					}
				} else if (adapter.getItem(position) instanceof MemeItem) {
					// User-made entries open their own display screen with no file or network
					// check.
					myIntent = new Intent(ListActivity.this, CustomDisplayActivity.class);
					myIntent.putExtra("memeId", ((MemeItem) adapter.getItem(position)).getId());
					myIntent.putExtra("meme", (MemeItem) adapter.getItem(position));
				} else if (adapter.getItem(position) instanceof Meme) {
					boolean hasMemeResource = true;
					
					Meme meme = (Meme) adapter.getItem(position);
					if (!meme.ready) {
						File sourceFile = new File(getExternalFilesDir(null), meme.sourceName);
						File thumbFile = new File(getExternalFilesDir(null), meme.sourceUrl);
						
						hasMemeResource = sourceFile.exists();
						
						if (thumbFile.exists() && memes.hasThumbResource(meme.getId())) {
							Log.d("Download", "Deleting duplicate thumb");
							thumbFile.delete();
						}
					}
					
					if (!hasMemeResource && !isOnline()) {
						Toast.makeText(ListActivity.this, getString(R.string.msgHaventDownloaded),
								Toast.LENGTH_LONG).show();
					} else if ("browse".equals(startMode) && !isOnline()) {
						Toast.makeText(ListActivity.this, getString(R.string.msgBrowseMustBeOnline),
								Toast.LENGTH_LONG).show();
					} else {
						
						myIntent = "browse".equals(startMode) ? new Intent(ListActivity.this,
								IrregularBrowseActivity.class) : new Intent(ListActivity.this,
								IrregularDisplayActivity.class);
	
						myIntent.putExtra("memeId", meme.getId());
						myIntent.putExtra("meme", meme);
						if (memes.hasThumbResource(meme.getId())) {
							myIntent.putExtra("hasThumbResource", true);
						}
					}
				}
				
				// Request code 2 lets onActivityResult handle the deletion and finish results that
				// come back from these screens.
				if (myIntent != null) startActivityForResult(myIntent, 2);
				else busy = false;
			}
		});
	}
	
	/**
	 * On every text change, the adapter is refilled from memes with items whose name contains the
	 * trimmed query, ignoring case in the default locale. For example, " cat " matches "Grumpy
	 * Cat".
	 */
	private void setupFilter() {
		final EditText myFilter;
		
		myFilter = (EditText) findViewById(filterId);
		myFilter.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				adapter.clear();
				for (int i = 0; i < memes.size(); i++) {
					if (memes.getItem(i).getName().toLowerCase(Locale.getDefault())
							.contains(s.toString().toLowerCase(Locale.getDefault()).trim())) {
						// Filter based on which tab is calling:
						if (!"custom".equals(startMode) || memes.getItem(i).isFavorite() || memes.getItem(i) instanceof MemeItem) {
							adapter.add(memes.getItem(i));
						}
					}
				}
				
				adapter.sort(sortSettings);
				adapter.notifyDataSetChanged();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	/**
	 * File layout: a "Start memes" line, then one record per meme: id, name, sourceName,
	 * sourceUrl, posts and box count, one per line. Box count 1 adds top text, bottom text, top
	 * height, bottom height and a subAdded flag. Any other count adds the text count, four texts,
	 * four region strings, font, three flags (upper case, black text, outlined), alignment and
	 * subAdded. A missing line or bad number ends the read; records read before that stay.
	 */
	private void loadDownloadable() {
		File file = new File(getExternalFilesDir(null), "downloadable");
		if (file.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				// Without the header line, nothing is read and memes stays as it was.
				if ("Start memes".equalsIgnoreCase(reader.readLine())) {
					String line;
					boolean addedSomeMemes = false;

					int memeId;
					while ((line = reader.readLine()) != null) {
						// The record's first line doubles as the loop's end test. A null here ends
						// the file cleanly, while a null later in the record throws and ends the
						// read through the catch below.
						memeId = Integer.parseInt(line);
						String name = reader.readLine();
						String sourceName = reader.readLine();
						String sourceUrl = reader.readLine();
						int posts = Integer.parseInt(reader.readLine());
						int boxCount = Integer.parseInt(reader.readLine());
						if (boxCount == 1) {
							String topText = reader.readLine();
							String bottomText = reader.readLine();
							String topHeight = reader.readLine();
							String bottomHeight = reader.readLine();
							boolean subAdded = reader.readLine().trim().equals("1");
							
							MemeInfo meme;
							// Browse mode keeps only records whose subAdded flag is "1". Create
							// and custom modes keep every record.
							if ("create".equals(startMode) || "custom".equals(startMode) || 
									("browse".equals(startMode) && subAdded)) {
								// both numeric values present: use the constructor that takes them
								if (topHeight != null && bottomHeight != null &&
										!topHeight.trim().equals("") && !bottomHeight.trim().equals("")) {
									meme = new CustomMeme(memeId, name, sourceName, sourceUrl,
											Integer.parseInt(topHeight), Integer.parseInt(bottomHeight),
											topText, bottomText, posts);
								} else {
									meme = new CustomMeme(memeId, name, sourceName, sourceUrl,
											topText, bottomText, posts);
								}
							} else {
								meme = null;
							}
							
							if (meme != null) {
								if (memes.addItem(meme) && adapter != null) {
									// In custom mode, items go only into memes. setupList and the
									// filter then decide which of them show.
									if (!"custom".equals(startMode)) {
										addedSomeMemes = true;
										adapter.add(meme);
									}
								}
							}
						} else {	
							int textCount = Integer.parseInt(reader.readLine());
							
							String[] texts = new String[4];
							for (int i = 0; i < texts.length; i++) {
								texts[i] = reader.readLine();
							}
							
							String[] regionTexts = new String[4];
							for (int i = 0; i < regionTexts.length; i++) {
								regionTexts[i] = reader.readLine();
							}
							
							// A blank region line leaves that slot null. A non-blank one must have
							// exactly four comma parts; for example, "10,20,300,80" becomes
							// Bounds(10, 20, 300, 80). Any other shape drops the whole record.
							Bounds[] regions = new Bounds[4];
							boolean boundsParsed = true;
							for (int i = 0; i < regionTexts.length; i++) {
								if (regionTexts[i] != null &&
										!regionTexts[i].trim().equals("")) {
									String[] parts = regionTexts[i].split(",");
									if (parts.length == 4) {
										regions[i] = new Bounds(Integer.parseInt(parts[0]),
												Integer.parseInt(parts[1]), 
												Integer.parseInt(parts[2]),
												Integer.parseInt(parts[3]));
									} else {
										// All region lines were already read above, so breaking
										// here still leaves the reader at the font line of the
										// same record.
										boundsParsed = false;
										break;
									} 
								}
							}
							
							String font = reader.readLine();
							// A blank font line becomes null.
							font = ((font != null) && (!font.trim().equals(""))) ?
									font : null;
							boolean upperCase = reader.readLine().trim().equals("1");
							boolean blackText = reader.readLine().trim().equals("1");
							boolean outlined = reader.readLine().trim().equals("1");
							int alignment = Integer.parseInt(reader.readLine());
							boolean subAdded = reader.readLine().trim().equals("1");
							
							MemeInfo meme;
							if ("create".equals(startMode) || "custom".equals(startMode) || 
									("browse".equals(startMode) && subAdded)) {
								if (boundsParsed) {
									meme = new Meme(memeId, name, sourceName, sourceUrl,
											textCount, texts, regions, font,
											upperCase, blackText, outlined, alignment,
											posts);
								} else {
									meme = null;
								}
							} else {
								meme = null;
							}
							
							if (meme != null) {
								if (memes.addItem(meme) && adapter != null) {
									if (!"custom".equals(startMode)) {
										addedSomeMemes = true;
										adapter.add(meme);
									}
								}
							}
						}
					}
					
					if (adapter != null && addedSomeMemes) {
						adapter.sort(sortSettings);
						adapter.notifyDataSetChanged();
					}
				
				}
			} catch (IOException e) {} catch (NullPointerException e) {} catch (NumberFormatException e) {} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {}
				}
			}
		}
	}
	
	/**
	 * After the header, reads pairs of lines: an id, then its lastModified value, which is set on
	 * the matching item in memes.
	 */
	private void loadNewest() {
		File file = new File(getExternalFilesDir(null), "newest");
		if (file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				if ("Start memes".equalsIgnoreCase(reader.readLine())) {
					String line;
					MemeInfo memeInfo;
					while ((line = reader.readLine()) != null) {
						try {
							long memeId = Long.parseLong(line);
							long lastModified = Long.parseLong(reader.readLine());
							if ((memeInfo = memes.findById(memeId)) != null) {
								memeInfo.setLastModified(lastModified);
							}
						} catch (NumberFormatException e) {}
					}
				}
				reader.close();
			} catch (IOException e) {
				Toast.makeText(this, getString(R.string.errReading), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.
	    		CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null) && (activeNetwork.isConnected());
	}
	
	/**
	 * With countOnly it only counts items with no bundled picture whose source file is missing, and
	 * returns that count. Otherwise it starts one download per missing file, advances the dialog
	 * by one for each, and returns 0. It runs on a worker thread, so UI changes go through
	 * runOnUiThread.
	 */
	public int downloadMissing(boolean countOnly) {
		int missing = 0;
		boolean hasThumb = false;
		for (MemeInfo memeInfo : memes) {
			// In download mode, the loop stops before the next item once the dialog is gone,
			// whether the user tapped outside it or onPause dismissed it. Counting ignores the
			// dialog.
			if (!countOnly && ((progressDialog == null) || !progressDialog.isShowing())) {
				break;
			}
			// Only items with a negative image resource are handled here.
			if (memeInfo.getImageResource() < 0) {
				String url;
				String filename;
				if (memeInfo instanceof CustomMeme) {
					CustomMeme customMeme = (CustomMeme) memeInfo;
					url = customMeme.sourceUrl;
					filename = customMeme.sourceName;
					hasThumb = memes.hasThumbResource(customMeme.getId());
				} else if (memeInfo instanceof Meme) {
					Meme meme = (Meme) memeInfo;
					url = meme.sourceUrl;
					filename = meme.sourceName;
					hasThumb = memes.hasThumbResource(meme.getId());
				} else {
					url = null;
					filename = null;
				}

				// Items that are neither CustomMeme nor Meme have no url and are skipped.
				if (url != null) {
					if (!countOnly) {
						File thumbFile = new File(getExternalFilesDir(null), url);
						
						if (thumbFile.exists() && hasThumb) {
							Log.d("DownloadMeme", "Deleting duplicate thumb");
							thumbFile.delete();
						}
					}
					
					File file = new File(getExternalFilesDir(null), filename);
					if (!file.exists()) {
						if (countOnly) {
							missing++;
						} else {
							progressMessage = memeInfo.getName();
							
							if (progressDialog != null) {
								this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.setMessage(progressMessage + "\n(Click outside to cancel)");
										adapter.notifyDataSetChanged();
									}
								});
							}
							
							// One MemeImageDownloader is created per missing file, given the id,
							// file name, url and whether a bundled thumbnail exists.
							new MemeImageDownloader(this, memeInfo.getId(), filename, url, hasThumb);
							
							if (progressDialog != null) {
								progressDialog.incrementProgressBy(1);
							}
						}
					}
				}
			}
		}
		// Clears the keep-screen-on flag that downloadAll set, on the UI thread, whether the pass
		// finished or was cancelled.
		if (!countOnly) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getWindow().getDecorView().findViewById(android.R.id.content)
							.setKeepScreenOn(false);
				}
			});
		}
		return missing;
	}
	
	public void downloadAll() {
		// MainActivity.downloadingAll is true while a download thread runs; a second call does
		// nothing until it clears.
		if (!MainActivity.downloadingAll) {
			// The toast message defaults to "all downloaded". It changes to a network error when
			// offline, and is skipped entirely when a download starts.
			int message = R.string.msgAllMemesDownloaded;
			if (isOnline()) {
				// A counting pass runs first on the calling thread. Its result sizes the bar; for
				// example, 12 missing files give a 0 to 12 progress range.
				final int missing = downloadMissing(true);
				if (missing > 0) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setTitle("Downloading all memes...");
					progressDialog.setMessage("");
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					progressDialog.setMax(missing);
					progressDialog.setCancelable(true);
					progressDialog.show();
					getWindow().getDecorView().findViewById(android.R.id.content)
							.setKeepScreenOn(true);
					
					// The actual downloads run on a worker thread. The static flag is raised
					// around the pass and the dialog is dismissed when it ends.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							MainActivity.downloadingAll = true;
							downloadMissing(false);
							MainActivity.downloadingAll = false;
							progressDialog.dismiss();
						}
					});
					thread.start();
					return;
				}
			} else {
				message = R.string.errNetwork;
			}
			Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();
		}
	}
	
	// sort modes: 1 by name, 2 by popularity, 3 by date (browse tab only)
	public void setSortOrder(int mode) {
		// Outside browse mode only 1 and 2 are accepted, and browse also accepts 3. Other values
		// change nothing. The mode is stored under the start-mode key, for example "create" with
		// value 2.
		if ("browse".equals(startMode) == false && (mode == 1 || 
				mode == 2)) {
			sortSettings.sortMode = mode;
			String label = getString(R.string.app_name);
			
			if (mode == 1) {
				label += " (" + getString(R.string.sortTextAlphabetic) + ")";
			} else if (mode == 3) {
				label += " (" + getString(R.string.sortTextNewest) + ")";
			} else if (mode == 2) {
				label += " (" + getString(R.string.sortTextPopular) + ")";
			}
			
			getParent().setTitle(label);
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(startMode, sortSettings.sortMode);
			editor.commit();
	
			adapter.sort(sortSettings);
			adapter.notifyDataSetChanged();
		} else if ("browse".equals(startMode) && (mode == 1 || 
				mode == 2 || mode == 3)) {
			sortSettings.sortMode = mode;
			String label = getString(R.string.app_name);
			
			if (mode == 1) {
				label += " (" + getString(R.string.sortTextAlphabetic) + ")";
			} else if (mode == 3) {
				label += " (" + getString(R.string.sortTextNewest) + ")";
			} else if (mode == 2) {
				label += " (" + getString(R.string.sortTextPopular) + ")";
			}
			
			getParent().setTitle(label);
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(startMode, sortSettings.sortMode);
			editor.commit();
			
			adapter.sort(sortSettings);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null status means success. The file with items loads first, so the viewed, newest and
	 * favorite loaders can then find items by id.
	 */
	public void onMemesReady(String status) {
		if (status == null) {
			loadDownloadable();
			loadViewed();
			loadNewest();
			loadFavorites();
			
			adapter.sort(sortSettings);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * On success, re-reads modification times and re-sorts, since the newest order depends on
	 * them.
	 */
	public void onNewestReady(String status) {
		if (status == null) {
			loadNewest();
			adapter.sort(sortSettings);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns false as soon as any CustomMeme or Meme has lastSeen below lastModified; other types
	 * are not checked.
	 */
	public boolean allCaptionsSeen() {
		for (MemeInfo memeInfo : memes) {
			if (memeInfo instanceof CustomMeme) {
				CustomMeme cMeme = (CustomMeme) memeInfo;
				// For example, lastSeen 100 with lastModified 200 returns false at once.
				if (cMeme.lastSeen < cMeme.lastModified) {
					return false;
				}
			} else if (memeInfo instanceof Meme) {
				Meme meme = (Meme) memeInfo;
				if (meme.lastSeen < meme.lastModified) {
					return false;
				}
			}
		}
		return true;
	}

    /**
     * Stores the opposite of the current mode: 20 becomes 21, and any other value becomes 20.
     * MainActivity.viewMode is not changed here. The parent activity is then finished and
     * restarted with its own intent so the layouts are built again.
     */
    public void toggleViewMode() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// switch between list (20) and grid (21)
		editor.putInt("viewmode", (MainActivity.viewMode == 20 ? 
				21 : 20));
		editor.commit();
		
		
		Activity parent = getParent();
		Intent intent = parent.getIntent();
		parent.finish();
		parent.startActivity(intent);
    }
    
	public void customMemeButton(View view) {
		// Request code 0 makes onActivityResult add the returned MemeItem when the result code is
		// 1.
		final Intent intent = new Intent(this, CreateActivity.class);
		startActivityForResult(intent, 0);
	}
	
	public void openMenu(View view) {
		openOptionsMenu();
	}

	public void openAbout() {
		final Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * Stamps every item with the current time in seconds, saves it, and redraws so unseen markers
	 * clear.
	 */
	public void markAllViewed() {
		for (MemeInfo memeInfo : memes) {
			memeInfo.setLastSeen(System.currentTimeMillis() / 1000);
		}
		saveViewed();
		adapter.notifyDataSetChanged();
	}

	public void cycleSortOrder() {
		// Outside browse mode, the order toggles 1 to 2 and any other value to 1. In browse mode
		// it cycles 1 to 3 to 2 to 1. The result is shown in the parent title and stored under the
		// start-mode key.
		if (!"browse".equals(startMode)) {
			if (sortSettings.sortMode == 1) {
				sortSettings.sortMode = 2;
				getParent().setTitle(getString(R.string.app_name) + " (" + getString(R.string.sortTextPopular) + ")");
			} else {
				sortSettings.sortMode = 1;
				getParent().setTitle(getString(R.string.app_name) + " (" + getString(R.string.sortTextAlphabetic) + ")");
			}
		} else {
			if (sortSettings.sortMode == 1) {
				sortSettings.sortMode = 3;
				getParent().setTitle(getString(R.string.app_name) + " (" + getString(R.string.sortTextNewest) + ")");
			} else if (sortSettings.sortMode == 3) {
				sortSettings.sortMode = 2;
				getParent().setTitle(getString(R.string.app_name) + " (" + getString(R.string.sortTextPopular) + ")");
			} else {
				sortSettings.sortMode = 1;
				getParent().setTitle(getString(R.string.app_name) + " (" + getString(R.string.sortTextAlphabetic) + ")");
			}
		}
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(startMode, sortSettings.sortMode);
		editor.commit();
		
		adapter.sort(sortSettings);
		adapter.notifyDataSetChanged();
	}

	public void filterClearButton(View view) {
		((EditText) findViewById(filterId)).setText("");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)	{
		// Result of the create screen. Code 1 carries a new MemeItem, which is shown only if it
		// matches the current filter text and is always saved once memes accepts it.
		if (requestCode == 0) {
			if (1 == resultCode) {
				MemeItem in = (MemeItem) intent.getExtras().get("meme");
				EditText filter = (EditText) findViewById(filterId);
				String filterText = filter.getText().toString();
				
				if (memes.addItem(in)) {
					if (in.getName().toLowerCase(Locale.getDefault())
							.contains(filterText.toLowerCase(Locale.getDefault()))) {
						adapter.add(in);
						adapter.sort(sortSettings);
						adapter.notifyDataSetChanged();
					}
					saveCustomMemes();
				}
			}
		} else if (2 == requestCode) {
			// Code 100 passes the returned intent up to the parent activity as RESULT_OK and
			// closes the parent.
			if (100 == resultCode) {
				getParent().setResult(RESULT_OK, intent);
				getParent().finish();
			} else if (3 == resultCode) {
				MemeItem in = (MemeItem) intent.getExtras().get("meme");
				
				if (memes.removeItem(in)) {
					adapter.clear();
					for (MemeInfo memeInfo : memes) {
						EditText filter = (EditText) findViewById(filterId);
						String filterText = filter.getText().toString();
						if (memeInfo.getName().toLowerCase(Locale.getDefault())
								.contains(filterText.toLowerCase(Locale.getDefault()))
								&& (!"custom".equals(startMode) || memeInfo.isFavorite() || memeInfo instanceof MemeItem)) {
							adapter.add(memeInfo);
						}
					}
					adapter.sort(sortSettings);
					adapter.notifyDataSetChanged();
					
					File thumbFile = new File(getExternalFilesDir(null), in.getThumbFile());
					File fullFile = new File(getExternalFilesDir(null), in.getFullFile());

					if (thumbFile.exists()) {
						thumbFile.delete();
					}
					if (fullFile.exists()) {
						fullFile.delete();
					}
					saveCustomMemes();
				}
			} else if ("browse".equals(startMode)) {
				saveViewed();
			}
		}
		// Every result clears the back-key block set by the item click.
		busy = false;
	}
	
	@Override
	public void onBackPressed() {
		if (!busy) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Back stays blocked until loading and list setup finish at the end of this method.
		busy = true;
		super.onCreate(savedInstanceState);
				
		// START selects the layout, the view ids and the starting sort mode, which comes from the
		// static value saved by onDestroy.
		startMode = getIntent().getExtras().getString("START");
		int sortMode = 1;
		if ("browse".equals(startMode)) {
			sortMode = MainActivity.browseStartMode;
			setContentView(MainActivity.viewMode == 21 ? R.layout.grid1 : R.layout.list1);
			filterId = R.id.filterText1;
			customButtonId = R.id.customMemeButton1;
			listId = R.id.memeList1;
		} else if ("create".equals(startMode)) {
			sortMode = MainActivity.createStartMode;
			setContentView(MainActivity.viewMode == 21 ? R.layout.grid2 : R.layout.list2);
			filterId = R.id.filterText2;
			customButtonId = R.id.customMemeButton2;
			listId = R.id.memeList2;
		} else if ("custom".equals(startMode)) {
			sortMode = MainActivity.customStartMode;
			setContentView(MainActivity.viewMode == 21 ? R.layout.grid3 : R.layout.list3);
			filterId = R.id.filterText3;
			customButtonId = R.id.customMemeButton3;
			listId = R.id.memeList3;
		}
		
		// The files must exist before the loaders below open them.
		migrateCustomFile();
		ensureViewedFile();
		ensureFavoriteFile();

		// Only the custom tab shows the button that creates a new meme.
		if (!"custom".equals(startMode)) {
			((Button) findViewById(customButtonId)).setVisibility(View.GONE);
		}
		
		sortSettings = new MemeInfoComparator(sortMode);

		memes = new MemeList(this);
		if ("custom".equals(startMode)) {
			loadCustomMemes();
		}
		// The adapter does not exist yet, so these loaders fill only memes. The item loaders run
		// first because the viewed, newest and favorite loaders look items up by id.
		loadDownloadable();
		loadViewed();
		loadNewest();
		loadFavorites();
		
		downloadableTask = new DownloadableListTask(this);
		downloadableTask.execute();

		
		// Only the browse tab fetches newest times, which its third sort order uses.
		if ("browse".equals(startMode)) {
			newestTask = new NewestListTask(this);
			newestTask.execute();
		}
		
		// Built after loading, so the first adapter already holds the loaded items, and the filter
		// listener needs that adapter.
		setupList();
		setupFilter();
		
		busy = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps this tab's sort order in a MainActivity static so the next onCreate for the same
		// mode starts with it.
		if ("create".equals(startMode)) {
			MainActivity.createStartMode = sortSettings.sortMode;
		} else if ("custom".equals(startMode)) {
			MainActivity.customStartMode = sortSettings.sortMode;
		} else {
			MainActivity.browseStartMode = sortSettings.sortMode;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing the dialog also stops the download loop, because downloadMissing checks
		// isShowing before each item.
		if (progressDialog != null && MainActivity.downloadingAll) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// Records which tab was last shown, using the tab constants declared above.
		if ("browse".equals(startMode)) {
			editor.putInt("starttab", browseTab);
		} else if ("custom".equals(startMode)) {
			editor.putInt("starttab", customTab);
		} else {
			editor.putInt("starttab", createTab);
		}
		editor.commit();
		
		String label = "";
		if (sortSettings.sortMode == 3) {
			label = " (" + getString(R.string.sortTextNewest) + ")";
		} else if (sortSettings.sortMode == 2) {
			label = " (" + getString(R.string.sortTextPopular) + ")";
		} else if (sortSettings.sortMode == 1) {
			label = " (" + getString(R.string.sortTextAlphabetic) + ")";
		}
		getParent().setTitle(getString(R.string.app_name) + label);

		InputMethodManager imm = (InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(findViewById(android.R.id.content).
	    		getRootView().getApplicationWindowToken(), 0);
		
	    // Flags set by other screens trigger a full refill of the adapter from memes. The filter
	    // is reapplied by the setText call at the end of this method.
	    if ("create".equals(startMode) && MainActivity.createListChanged) {
			adapter.clear();
			
			for (MemeInfo memeInfo : memes) {
				adapter.add(memeInfo);
			}

			adapter.sort(sortSettings);
			adapter.notifyDataSetChanged();
			MainActivity.createListChanged = false;
		} else if ("browse".equals(startMode) && 
				(MainActivity.browseListChanged || MainActivity.captionsViewed)) {
			adapter.clear();
			
			for (MemeInfo memeInfo : memes) {
				adapter.add(memeInfo);
			}

			adapter.sort(sortSettings);
			adapter.notifyDataSetChanged();
			
			if (MainActivity.captionsViewed) {
				// The item looked up is the one whose id equals MainActivity.lastMemeId; it is
				// stamped as seen now, in seconds.
				final MemeInfo memeInfo = memes.findById(MainActivity.lastMemeId);
				if (memeInfo != null) {
					memeInfo.setLastSeen(System.currentTimeMillis() / 1000);
				}
			}
			MainActivity.browseListChanged = false;
			MainActivity.captionsViewed = false;
		}
		
		if (("browse".equals(startMode) && MainActivity.browseFavoritesChanged) ||
				("create".equals(startMode) && MainActivity.createFavoritesChanged) ||
				("custom".equals(startMode) && MainActivity.customFavoritesChanged)) {
			adapter.clear();
			
			for (MemeInfo memeInfo : memes) {
				adapter.add(memeInfo);
			}

			adapter.sort(sortSettings);
			adapter.notifyDataSetChanged();
			if ("browse".equals(startMode)) {
				MainActivity.browseFavoritesChanged = false;
			} else if ("create".equals(startMode)) {
				MainActivity.createFavoritesChanged = false;
			} else if ("custom".equals(startMode)) {
				MainActivity.customFavoritesChanged = false;
			}
			
			if (MainActivity.favoriteToggled) {
				// Flips the favorite state of the item whose id equals MainActivity.lastMemeId,
				// saves, then re-reads favorites so every item matches the file.
				final MemeInfo memeInfo = memes.findById(MainActivity.lastMemeId);
				if (memeInfo != null) {
					memeInfo.setFavorite(!memeInfo.isFavorite());
				}
				saveFavorites();
				MainActivity.favoriteToggled = false;
			}
			// Re-reads the file so every item's favorite state matches what saveFavorites last
			// wrote.
			loadFavorites();
		}
		
		if ("browse".equals(startMode)) {
			// The browse tab saves viewed times on every resume, including a lastSeen just stamped
			// above.
			saveViewed();
		}
		
		EditText filter = (EditText) findViewById(filterId);
		// Setting the same text fires afterTextChanged, which reapplies the filter and mode rules
		// to any adapter refill done above.
		filter.setText(filter.getText());
	}
}
