/*
 * Keeps an ordered list of MemeInfo entries and a static cache of decoded thumbnail bitmaps keyed
 * by meme id, which every instance and the static loadExternalBitmap share. The constructor fills
 * the list from built-in entries and then records bundled thumbnail drawables per id. Each addItem
 * stores the entry and, if its id is not cached yet, decodes a bitmap in one of two ways: from the
 * drawable mapped in thumbResources, or through loadBitmap, whose source depends on the entry's
 * type. Lookups by index, by id and by favourite flag all read the same list in insertion order.
 */
package torrolor.gatm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iteration, size, getItem, findById and getItems all read the one items list, so they agree on
 * order: the populateMemes entries first, then entries from later addItem calls.
 */
public class MemeList implements Iterable<MemeInfo>
{
	/**
	 * Static, so the cache outlives any one MemeList. This class only ever puts entries into it
	 * and never removes them, so a second MemeList built for the same ids finds them cached and
	 * decodes nothing again.
	 */
	public static final LongSparseArray<Bitmap> bitmaps = new LongSparseArray<Bitmap>();
	
	private static int instances = 0;
	
	/**
	 * Entries in insertion order; addItem refuses an entry equal to one already held, and
	 * removeItem drops only the list entry, not its cached bitmap.
	 */
	private final ArrayList<MemeInfo> items = new ArrayList<MemeInfo>();
	// Thumbnail drawables bundled with the app, keyed by meme id
	private final LongSparseArray<Integer> thumbResources = new LongSparseArray<Integer>();
	/**
	 * Assigned before populateMemes runs, which matters because addItem already loads bitmaps
	 * through it during construction: resources, the external files directory, the content
	 * resolver and openFileInput all go through this Activity.
	 */
	private Activity activity;
	
	/**
	 * This decodes only when bitmaps.get gives null for the id, so an existing entry is never
	 * overwritten.
	 */
	private void loadResourceBitmap(long memeId, int resourceId)
	{
		if (bitmaps.get(memeId) == null)
		{
			// BitmapFactory.decodeResource returns null for a resource it can't decode; that null
			// is stored, but get still reads it as null, so the next call for the same id tries
			// the decode again.
			bitmaps.put(memeId,
					BitmapFactory.decodeResource(activity.getResources(), resourceId));
		}
	}
	
	/**
	 * Static version of the file read in loadBitmap's MemeItem branch, so it takes the Activity as
	 * a parameter. It reads imageFile under getExternalFilesDir(null) and caches the result for
	 * memeId; a missing file leaves the cache unchanged, with nothing printed.
	 */
	public static void loadExternalBitmap(Activity activity, long memeId, String imageFile)
	{
		if (bitmaps.get(memeId) == null)
		{
			Bitmap bitmap = null;
			try
			{
				File file = new File(activity.getExternalFilesDir(null), imageFile);
				// The exists() check keeps the common absent-file case silent; without it,
				// openInputStream would throw FileNotFoundException and print a stack trace.
				if (file.exists())
				{
					InputStream stream = activity.getContentResolver().openInputStream(Uri.fromFile(file));
					// decodeStream returns null for data it can't decode instead of throwing, so
					// unreadable content lands in the null check below, not in a catch.
					bitmap = BitmapFactory.decodeStream(stream);
					stream.close();
					// Only a successful decode is cached, so a corrupt file leaves the id absent
					// and a later call for the same id reads the file again.
					if (bitmap != null)
					{
						bitmaps.put(memeId, bitmap);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Failures are only printed; the method returns normally and the cache is
				// unchanged.
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds the built-in entries in the order shown, which becomes the order for getItem, iteration
	 * and getItems. Ids are not contiguous: 18, 21 and 22, for example, are skipped, and several
	 * skipped ids appear in populateThumbResources instead. Because thumbResources is still empty
	 * at this point, each entry whose id is not yet cached goes through loadBitmap.
	 */
	private void populateMemes()
	{
		// Some CustomMeme entries, like this one, pass two extra ints after the thumbnail
		// drawable; others, like id 5 below, use the shorter constructor without them.
		addItem(new CustomMeme(1, "All The Things", R.drawable.meme1, R.drawable.meme1thumb, 105, 65, "FRIDAY NIGHT", "DAMAGE ALL THE ORGANS", 42136));
		addItem(new CustomMeme(2, "Socially Awkward Penguin", R.drawable.meme2, R.drawable.meme2thumb, 115, 115, "NEEDS TO MEET NEW PEOPLE", "HATES MEETING NEW PEOPLE", 66510));
		addItem(new CustomMeme(3, "Lazy College Senior", R.drawable.meme3, R.drawable.meme3thumb, 110, 90, "DUE TOMORROW?", "DO TOMORROW", 18346));
		addItem(new CustomMeme(4, "Philosoraptor", R.drawable.meme4, R.drawable.meme4thumb, 90, 90, "IS IT POSSIBLE TO HAVE AN AWKWARD SILENCE", "IN SIGN LANGUAGE?", 32891));
		addItem(new CustomMeme(5, "Futurama Fry", R.drawable.meme5, R.drawable.meme5thumb, "NOT SURE IF I'M UGLY", "OR JUST INTIMIDATINGLY ATTRACTIVE", 91368));
		addItem(new CustomMeme(6, "Good Guy Greg", R.drawable.meme6, R.drawable.meme6thumb, "KNOWS YOU FORGOT HIS NAME", "TELLS A STORY WHERE SOMEONE SAYS \"LISTEN, GREG\"", 47191));
		addItem(new CustomMeme(7, "Condescending Wonka", R.drawable.meme7, R.drawable.meme7thumb, "OH YOU'RE CONDESCENDING AND WITTY ON THE INTERNET?", "I BET THAT CONFIDENCE TRANSLATES WELL INTO THE REAL WORLD", 63129));
		addItem(new CustomMeme(8, "Success Kid", R.drawable.meme8, R.drawable.meme8thumb, "BOSS WALKS BY", "WHEN I'M ACTUALLY WORKING", 84402));
		addItem(new CustomMeme(9, "Annoying Facebook Girl", R.drawable.meme9, R.drawable.meme9thumb, "RELATIONSHIP STATUS:", "MARRIED TO BEST FRIEND", 26297));
		addItem(new CustomMeme(10, "Foul Bachelor Frog", R.drawable.meme10, R.drawable.meme10thumb, "USES COFFEE BREATH", "TO COVER MORNING BREATH", 18982));
		addItem(new CustomMeme(11, "Forever Alone", R.drawable.meme11, R.drawable.meme11thumb, "BAD ASS NEW RINGTONE", "MY BEST CHANCES OF GETTING HEAD", 29999));
		addItem(new CustomMeme(12, "Scumbag Steve", R.drawable.meme12, R.drawable.meme12thumb, "BORROWS YOUR RAZOR", "BEEN WAITING DAYS TO HEAR IT", 62464));
		addItem(new CustomMeme(13, "Paranoid Parrot", R.drawable.meme13, R.drawable.meme13thumb, "HAS RANDOM WEIRD THOUGHT IN CLASS", "LOOK AROUND TO MAKE SURE NO ONE CAN READ MINDS", 15760));
		addItem(new CustomMeme(14, "Insanity Wolf", R.drawable.meme14, R.drawable.meme14thumb, "SOMEONE HATES YOU FOR NO REASON?", "GIVE THAT MOTHERFUCKER A REASON", 38559));
		addItem(new CustomMeme(15, "The Most Interesting Man In The World", R.drawable.meme15, R.drawable.meme15thumb, "I DON'T ALWAYS HAVE A FAKE ARGUMENT IN MY HEAD,", "BUT WHEN I DO, I FEEL REALLY SMART", 84579));
		addItem(new CustomMeme(16, "Sheltering Suburban Mom", R.drawable.meme16, R.drawable.meme16thumb, "GETS VIRUS ON COMPUTER", "BLAMES YOU FOR INSTALLING GAMES", 8285));
		addItem(new CustomMeme(17, "Lame Pun Coon", R.drawable.meme17, R.drawable.meme17thumb, "YOU'RE AN ELEVATOR TECH, HUH?", "I'M SURE THAT JOB HAS ITS UPS AND DOWNS.", 9933));
		addItem(new CustomMeme(19, "Advice God", R.drawable.meme19, R.drawable.meme19thumb, "KNOWS THE FUTURE", "GETS ANGRY ABOUT STUFF THAT HAPPENS", 6658));
		addItem(new CustomMeme(20, "Anti-Joke Chicken", R.drawable.meme20, R.drawable.meme20thumb, "HOW MANY ELECTRICIANS DOES IT TAKE TO CHANGE A LIGHT BULB?", "ONE.", 5949));
		addItem(new CustomMeme(23, "Bear Grylls", R.drawable.meme23, R.drawable.meme23thumb, "PISSED THE BED", "BREAKFAST IN BED", 5811));
		addItem(new CustomMeme(24, "Brace Yourselves", R.drawable.meme24, R.drawable.meme24thumb, "BRACE YOURSELVES", "FACEBOOK DISCOVERED MEMES", 4829));
		addItem(new CustomMeme(25, "Business Cat", R.drawable.meme25, R.drawable.meme25thumb, "CLIMBING CORPORATE LADDER", "CAN'T GET DOWN", 9502));
		addItem(new CustomMeme(26, "Butthurt Dweller", R.drawable.meme26, R.drawable.meme26thumb, "MAKES FUN OF FAST FOOD EMPLOYEES", "DOESN'T HAVE A JOB", 6932));
		addItem(new CustomMeme(27, "Chemistry Cat", R.drawable.meme27, R.drawable.meme27thumb, "HOW OFTEN DO I LIKE JOKES ABOUT CHEMISTRY?", "PERIODICALLY", 2686));
		addItem(new CustomMeme(28, "College Freshman", R.drawable.meme28, R.drawable.meme28thumb, "ARRIVES LATE TO CLASS", "BRINGS NOTE FROM HIS MOM", 39958));
		addItem(new CustomMeme(29, "Courage Wolf", R.drawable.meme29, R.drawable.meme29thumb, "BORN WITH PHYSICAL DISADVANTAGE", "PLAYING LIFE IN HARD MODE", 6392));
		addItem(new CustomMeme(30, "Crazy Girlfriend Praying Mantis", R.drawable.meme30, R.drawable.meme30thumb, "I READ SOMETHING INTERESTING TODAY", "YOUR EMAILS", 2378));
		addItem(new CustomMeme(31, "Dating Site Murderer", R.drawable.meme31, R.drawable.meme31thumb, "I WILL FIND YOU", "THE BEST PRESENT EVER", 6636));
		// The bottom text holds an embedded \n, so the string itself spans two lines; id 109's
		// second text does the same.
		addItem(new CustomMeme(32, "Dwight Schrute", R.drawable.meme32, R.drawable.meme32thumb, "LIFE IS SHORT?", "FALSE.\nLIVING IS THE LONGEST THING YOU WILL EVER DO.", 9280));
		addItem(new CustomMeme(33, "First World Problems", R.drawable.meme33, R.drawable.meme33thumb, "I TOOK A NAP BECAUSE I WAS TIRED", "NOW I FEEL EVEN MORE TIRED", 106120));
		addItem(new CustomMeme(34, "Futurama Zoidberg", R.drawable.meme34, R.drawable.meme34thumb, "NEED A RELATIVELY SIMPLE MEME TO START WITH?", "WHY NOT ZOIDBERG?", 4661));
		addItem(new CustomMeme(35, "Grandma Finds The Internet", R.drawable.meme35, R.drawable.meme35thumb, "TRACKING MY COOKIES?", "THEY WILL NEVER GET MY RECIPE!", 3351));
		addItem(new CustomMeme(36, "High Expectations Asian Father", R.drawable.meme36, R.drawable.meme36thumb, "DAYLIGHT SAVINGS TIME?", "ONE MORE HOUR TO STUDY", 12187));
		addItem(new CustomMeme(37, "Joseph Ducreux", R.drawable.meme37, R.drawable.meme37thumb, "CEASE ALL ACTIVITIES THOU ART ENGAGED IN", "THE HOUR OF THE HAMMER IS UPON US", 13185));
		addItem(new CustomMeme(38, "One Does Not Simply", R.drawable.meme38, R.drawable.meme38thumb, "ONE DOES NOT SIMPLY", "FORGET EMBARRASING MOMENTS", 59216));
		addItem(new CustomMeme(40, "Rasta Science Teacher", R.drawable.meme40, R.drawable.meme40thumb, "DOES ANYONE HAVE AN OUNCE", "OF RESPECT", 2526));
		addItem(new CustomMeme(41, "Redditors Wife", R.drawable.meme41, R.drawable.meme41thumb, "I WROTE HIM A LOVE NOTE", "HE CORRECTED MY GRAMMAR", 10938));
		addItem(new CustomMeme(42, "Redneck Randal", R.drawable.meme42, R.drawable.meme42thumb, 65, 135, "HATES BIG GOVERNMENT", "IS ON WELFARE", 6012));
		addItem(new CustomMeme(43, "Scumbag Stephanie", R.drawable.meme43, R.drawable.meme43thumb, "\"I HATE DRAMA!\"", "IS THE CENTER OF ALL DRAMA", 7236));
		addItem(new CustomMeme(44, "Slowpoke", R.drawable.meme44, R.drawable.meme44thumb, "THEY SAY THE WORLD WILL END THIS YEAR", "BUT I DON'T REALLY BELIEVE THAT Y2K STUFF", 15544));
		addItem(new CustomMeme(45, "Socially Awesome Penguin", R.drawable.meme45, R.drawable.meme45thumb, "TRIP AND FALL WHILE RUNNING", "PARKOUR ROLL AND KEEP RUNNING", 3339));
		addItem(new CustomMeme(46, "Stoner Dog", R.drawable.meme46, R.drawable.meme46thumb, "OFFICER, I SWEAR TO HIGH", "I'M NOT GOD", 2602));
		addItem(new CustomMeme(47, "Successful Black Man", R.drawable.meme47, R.drawable.meme47thumb, "LETS ALL GET HIGH", "GRADES ON OUR FINALS", 23274));
		addItem(new CustomMeme(48, "Tech Impaired Duck", R.drawable.meme48, R.drawable.meme48thumb, "YOU'RE STILL ON WINDOWS 7?", "I ALREADY HAVE WINDOWS 95", 4606));
		addItem(new CustomMeme(49, "Too Damn High", R.drawable.meme49, R.drawable.meme49thumb, "THE AMOUNT OF TIME I SPEND ON THE INTERNET", "IS TOO DAMN HIGH", 14549));
		addItem(new CustomMeme(50, "Y U No", R.drawable.meme50, R.drawable.meme50thumb, "TEXTBOOKS", "Y U NO HAVE CTRL-F", 82463));
		addItem(new CustomMeme(53, "Socially Awkward Awesome Penguin", R.drawable.meme53, R.drawable.meme53thumb, "GETS STOOD UP ON THE FIRST DATE", "HOOKS UP WITH WAITRESS FROM THE RESTAURANT", 2048));
		addItem(new CustomMeme(54, "Downvoting Roman", R.drawable.meme54, R.drawable.meme54thumb, "NICE OPINION", "TOO BAD IT ISN'T THE SAME AS MINE", 9295));
		addItem(new CustomMeme(55, "The Most Interesting Cat In The World", R.drawable.meme55, R.drawable.meme55thumb, "I DON'T USUALLY WANT TO CUDDLE", "BUT WHEN I DO, YOU'RE WEARING ALL BLACK AND ABOUT TO LEAVE FOR WORK", 2626));
		addItem(new CustomMeme(56, "Musically Oblivious 8th Grader", R.drawable.meme56, R.drawable.meme56thumb, "PINK FLOYD?", "I DIDN'T KNOW SHE HAD A LAST NAME", 12381));
		addItem(new CustomMeme(57, "Unhelpful High School Teacher", R.drawable.meme57, R.drawable.meme57thumb, "SAYS WIKIPEDIA IS NOT A RELIABLE RESOURCE", "INSTEAD HAS CLASS USE 20 YEAR OLD TEXTBOOKS", 11557));
		addItem(new CustomMeme(58, "Conspiracy Keanu", R.drawable.meme58, R.drawable.meme58thumb, "WHAT IF CATS HAVE THEIR OWN INTERNET", "AND IT'S FULL OF PICTURES OF US", 31322));
		addItem(new CustomMeme(59, "Ordinary Muslim Man", R.drawable.meme59, R.drawable.meme59thumb, "I BEHEAD", "-IN OUT SOON", 4234));
		addItem(new CustomMeme(60, "Karate Kyle", R.drawable.meme60, R.drawable.meme60thumb, "THEY USED TO CALL ME NAMES", "THIS UNIFORM USED TO BE WHITE", 9328));
		addItem(new CustomMeme(61, "Engineering Professor", R.drawable.meme61, R.drawable.meme61thumb, "\"COME ON GUYS, IT'S NOT ROCKET SCIENCE\"", "IT IS", 5253));
		addItem(new CustomMeme(62, "Foul Bachelorette Frog", R.drawable.meme62, R.drawable.meme62thumb, "GO TO BED ON CLEAN SHEETS", "WAKE UP ON JAPANESE FLAG", 2468));
		addItem(new CustomMeme(63, "Annoying Childhood Friend", R.drawable.meme63, R.drawable.meme63thumb, 106, 140, "IS TWO MONTHS OLDER THAN YOU", "TELLS YOU TO RESPECT YOUR ELDERS", 6285));
		addItem(new CustomMeme(64, "Hipster Barista", R.drawable.meme64, R.drawable.meme64thumb, "EATS ONLY ORGANIC", "SMOKES CIGARETTES", 6512));
		addItem(new CustomMeme(67, "Angry School Boy", R.drawable.meme67, R.drawable.meme67thumb, "HOW IS SUPPER READY", "IF IT ISN'T EVEN ON THE TABLE", 2100));
		addItem(new CustomMeme(68, "Captain Hindsight", R.drawable.meme68, R.drawable.meme68thumb, "IF YOU WANTED TO PLAY PC GAMES", "YOU SHOULD HAVE NEVER BOUGHT A MAC", 6187));
		addItem(new CustomMeme(69, "Scumbag Brain", R.drawable.meme69, R.drawable.meme69thumb, "AT HOME: WANTS TO BE AT PARTY", "AT PARTY: WANTS TO BE AT HOME", 15405));
		addItem(new CustomMeme(70, "Vengeance Dad", R.drawable.meme70, R.drawable.meme70thumb, "MY FAMILY IS A TREASURE", "YOU NEED A MAP AND SHOVEL TO FIND THEM", 2262));
		addItem(new CustomMeme(72, "Sudden Clarity Clarence", R.drawable.meme72, R.drawable.meme72thumb, "THAT GIRL BACK IN COLLEGE", "DIDN'T ACTUALLY WANT TO STUDY", 5434));
		addItem(new CustomMeme(73, "Scumbag Redditor", R.drawable.meme73, R.drawable.meme73thumb, "DOWNVOTES CREATIVITY", "UPVOTES CATS", 3197));
		addItem(new CustomMeme(74, "Pissed Old Guy", R.drawable.meme74, R.drawable.meme74thumb, "BACK IN MY DAY", "WE ONLY HAD 150 POKEMON", 2191));
		addItem(new CustomMeme(76, "Skeptical Baby", R.drawable.meme76, R.drawable.meme76thumb, "YOU MEAN TO TELL ME", "SPOONS DON'T ACTUALLY SOUND LIKE AIRPLANES?", 2666));
		addItem(new CustomMeme(77, "Over Confident Ginger", R.drawable.meme77, R.drawable.meme77thumb, "TAKES SHIRT OF AT BEACH", "BURSTS INTO FLAMES", 1999));
		addItem(new CustomMeme(78, "College Liberal", R.drawable.meme78, R.drawable.meme78thumb, "FILLS SCHEDULE WITH WOMEN STUDIES AND ENGLISH COURSES", "IS UPSET AT LACK OF WOMEN IN SCIENCE AND MATH COURSES", 3633));
		addItem(new CustomMeme(81, "Idiot Nerd Girl", R.drawable.meme81, R.drawable.meme81thumb, "\"I'M A TOTAL COMPUTER GEEK\"", "USES INTERNET EXPLORER", 3101));
		addItem(new CustomMeme(83, "10 Guy", R.drawable.meme83, R.drawable.meme83thumb, "DUDE, TURN DOWN THE TV", "DON'T WANNA WASTE SOUND", 8515));
		addItem(new CustomMeme(84, "Evil Plotting Raccoon", R.drawable.meme84, R.drawable.meme84thumb, "THROWING A SURPRISE BIRTHDAY PARTY", "FOR SOCIALLY AWKWARD PENGUIN", 2477));
		addItem(new CustomMeme(85, "Bad Joke Eel", R.drawable.meme85, R.drawable.meme85thumb, "WHAT DO YOU CALL SOMEONE WITH NO BODY AND A NOSE?", "NOBODY KNOWS", 5006));
		addItem(new CustomMeme(88, "Wrong Lyrics Christina", R.drawable.meme88, R.drawable.meme88thumb, "CUT MY CAKE INTO PIECES", "THIS IS MY LAST DESSERT", 4033));
		addItem(new CustomMeme(89, "Third World Success", R.drawable.meme89, R.drawable.meme89thumb, "DOESN'T OWN A COMPUTER", "CAN STILL PLAY MINESWEEPER", 8826));
		addItem(new CustomMeme(91, "Admiral Ackbar Relationship Expert", R.drawable.meme91, R.drawable.meme91thumb, "\"NOTHING'S WRONG\"", "IT'S A TRAP", 2173));
		addItem(new CustomMeme(92, "Baby Godfather", R.drawable.meme92, R.drawable.meme92thumb, "OLD MCDONALD HAD A FARM", "HAD", 8265));
		addItem(new CustomMeme(100, "Xzibit", R.drawable.meme100, R.drawable.meme100thumb, "YO DAWG I HEAR YOU CAN'T USE WIKIPEDIA AS A SOURCE", "SO I SOURCED THE SOURCES INSIDE OF WIKIPEDIA'S SOURCES", 3002));
		addItem(new CustomMeme(101, "Samuel L Jackson", R.drawable.meme101, R.drawable.meme101thumb, "SAY YOU REQUIRE 2-3 YEARS EXPERIENCE FOR THAT ENTRY LEVEL JOB AGAIN", "I DARE YOU, I DOUBLE DARE YOU MOTHERFUCKER!", 2629));
		// In each Meme entry the leading count equals the length of both the text array and the
		// Bounds array (4, 4 and 4 here; 1, 1 and 1 for id 112). Keep the three in step when
		// editing an entry.
		addItem(new Meme(102, "Stare Dad", R.drawable.meme102, R.drawable.meme102thumb, 4, new String[]
		{ "Dad, I wet my bed", "No you didn't", "..?", "I did." }, new Bounds[]
		{ new Bounds(20, 25, 120, 70), new Bounds(166, 15, 78, 56),
			new Bounds(336, 53, 54, 34), new Bounds(21, 292, 221, 152) }, "comicsans", false, true,
				false, 2, 26081));
		// Every Meme entry follows one of two patterns: a null string with booleans true, false,
		// true (as here), or a named string with false, true, false (as with id 102).
		addItem(new Meme(103, "Inception", R.drawable.meme103, R.drawable.meme103thumb, 2, new String[]
		{ "MAY I USE YOUR PHONE TO CALL MY MOTHER", "SURE, JUST HIT REDIAL" }, new Bounds[]
		{ new Bounds(67, 182, 410, 79), new Bounds(84, 455, 380, 79) }, null, true, false, true, 2,
				21753));
		addItem(new CustomMeme(105, "Push It Somewhere Else Patrick", R.drawable.meme105, R.drawable.meme105thumb, 91, 112, "LETS TAKE ALL THESE BAD CHEMISTRY JOKES", "AND BARIUM", 20571));
		addItem(new CustomMeme(106, "Socially Awesome Awkward Penguin", R.drawable.meme106, R.drawable.meme106thumb, "GOT CHECKED OUT BY CUTE GIRL", "TOTAL WAS $3.92", 7149));
		// The only Meme entry passing 1 instead of 2 as its second-to-last argument.
		addItem(new Meme(107, "Insanity Puppy", R.drawable.meme107, R.drawable.meme107thumb, 2, new String[] { "HE WOULDN'T TAKE ME FOR A WALK", "NOW HE'LL NEVER WALK AGAIN" }, new Bounds[] { new Bounds(4, 4, 295, 213), new Bounds(4, 629, 449, 167) }, null, true, false, true, 1, 7591));
		addItem(new Meme(108, "First World Stoner Problems", R.drawable.meme108, R.drawable.meme108thumb, 2, new String[]
		{ "GOT TONS OF GIFT-CARDS FOR CHRISTMAS", "WALMART DOESN'T SELL WEED" }, new Bounds[]
		{ new Bounds(5, 5, 221, 77), new Bounds(5, 293, 392, 39) }, null, true, false, true, 2, 2119));
		addItem(new Meme(109, "The Rock Driving", R.drawable.meme109, R.drawable.meme109thumb, 2, new String[]
		{ "I slept well last night", "Would you say you slept...\nLike a Rock?" }, new Bounds[]
		{ new Bounds(322, 37, 232, 109), new Bounds(335, 268, 221, 100) }, "comicsans", false,
				true, false, 2, 11776));
		addItem(new Meme(110, "Slappin Batman", R.drawable.meme110, R.drawable.meme110thumb, 2, new String[]
		{ "Facebook memes aren't righ-", "WE GET IT MOTHERFUCKER!" }, new Bounds[]
		{ new Bounds(15, 7, 141, 56), new Bounds(173, 7, 139, 63) }, "comicsans", false, true,
				false, 2, 2323));
		addItem(new Meme(111, "Sad Keanu", R.drawable.meme111, R.drawable.meme111thumb, 2, new String[]
		{ "WANTED SOUP BUT...", "THERE IS NO SPOON" }, new Bounds[]
		{ new Bounds(4, 266, 550, 145), new Bounds(4, 661, 548, 136) }, null, true, false, true, 2,
				2807));
		// The only entry passing "liberation"; the other Meme entries with a named string pass
		// "comicsans".
		addItem(new Meme(112, "Sad Youth", R.drawable.meme112, R.drawable.meme112thumb, 1, new String[]
		{ "I can't get my jeans off" }, new Bounds[]
		{ new Bounds(40, 126, 289, 43) }, "liberation", false, true, false, 2, 2521));
		addItem(new Meme(114, "Skinhead John", R.drawable.meme114, R.drawable.meme114thumb, 2, new String[]
		{ "NO, YOU'RE WRONG, HEAVEN DOES EXIST", "SEND ME A POSTCARD" }, new Bounds[]
		{ new Bounds(127, 118, 335, 80), new Bounds(6, 729, 382, 68) }, null, true, false, true, 2,
				4605));
		addItem(new CustomMeme(116, "Matrix Morpheus", R.drawable.meme116, R.drawable.meme116thumb, "WHAT IF I TOLD YOU", "NOT EVERY SILENCE IN A CONVERSATION IS AWKWARD", 2262));
		addItem(new CustomMeme(117, "Ancient Aliens", R.drawable.meme117, R.drawable.meme117thumb, "TOP GROSSING 1986 JAMES CAMERON MOVIE?", "ALIENS", 11875));
		addItem(new CustomMeme(119, "Super Cool Ski Instructor", R.drawable.meme119, R.drawable.meme119thumb, "IF YOU EXPECT THE MOVIE TO BE EXACTLY LIKE THE BOOK", "YOU'RE GONNA HAVE A BAD TIME", 5476));
		addItem(new CustomMeme(121, "Everywhere", R.drawable.meme121, R.drawable.meme121thumb, "CRUMBS", "CRUMBS EVERYWHERE", 2339));
		addItem(new CustomMeme(122, "Bad Luck Brian", R.drawable.meme122, R.drawable.meme122thumb, "FALLS ASLEEP IN CLASS", "WET DREAM", 8527));
		addItem(new CustomMeme(123, "First Day on the Internet Kid", R.drawable.meme123, R.drawable.meme123thumb, "WHAT BUTTON DO I PRESS", "TO HACK SOMEONE", 6017));
		addItem(new CustomMeme(124, "Ridiculously Photogenic Guy", R.drawable.meme124, R.drawable.meme124thumb, 75, 150, "PHOTOBOMBS WEDDING PICTURE", "NOBODY MINDS", 2635));
		addItem(new CustomMeme(125, "Hipster Kitty", R.drawable.meme125, R.drawable.meme125thumb, "I LIKED THE BOOK", "BEFORE THE MOVIE POSTER BECAME THE COVER", 6840));
		addItem(new CustomMeme(127, "Bill O'Reilly", R.drawable.meme127, R.drawable.meme127thumb, "PIZZA IS A VEGETABLE, TOMATO IS A FRUIT", "YOU CAN'T EXPLAIN THAT", 3462));
		addItem(new CustomMeme(131, "Horrifying Houseguest", R.drawable.meme131, R.drawable.meme131thumb, "SANTA'S NOT THE ONLY ONE", "WHO SEES YOU WHEN YOU'RE SLEEPING", 2591));
	}
	
	/**
	 * Maps ids to bundled thumbnail drawables; 77 is the only key that populateMemes also adds.
	 * Because it runs after populateMemes, the map affects only addItem calls made after
	 * construction, plus hasThumbResource. Putting the same key again would replace the earlier
	 * drawable, since LongSparseArray.put overwrites.
	 */
	private void populateThumbResources()
	{
		// Keys 18 to 130 here fill gaps in populateMemes' ids, for example 18, 21, 22, 52 and 65.
		// From 132 on, the keys run without a gap up to 261.
		thumbResources.put(18, R.drawable.meme18thumb);
		thumbResources.put(21, R.drawable.meme21thumb);
		thumbResources.put(22, R.drawable.meme22thumb);
		thumbResources.put(52, R.drawable.meme52thumb);
		thumbResources.put(65, R.drawable.meme65thumb);
		thumbResources.put(71, R.drawable.meme71thumb);
		thumbResources.put(75, R.drawable.meme75thumb);
		// Id 77 is already listed and usually cached by the time this runs. For it, this mapping
		// shows only in hasThumbResource(77) and in later addItem calls made while bitmaps still
		// lacks id 77.
		thumbResources.put(77, R.drawable.meme77thumb);
		thumbResources.put(79, R.drawable.meme79thumb);
		thumbResources.put(82, R.drawable.meme82thumb);
		thumbResources.put(86, R.drawable.meme86thumb);
		thumbResources.put(87, R.drawable.meme87thumb);
		thumbResources.put(90, R.drawable.meme90thumb);
		thumbResources.put(93, R.drawable.meme93thumb);
		thumbResources.put(94, R.drawable.meme94thumb);
		thumbResources.put(95, R.drawable.meme95thumb);
		thumbResources.put(96, R.drawable.meme96thumb);
		thumbResources.put(97, R.drawable.meme97thumb);
		thumbResources.put(98, R.drawable.meme98thumb);
		thumbResources.put(99, R.drawable.meme99thumb);
		thumbResources.put(113, R.drawable.meme113thumb);
		thumbResources.put(115, R.drawable.meme115thumb);
		thumbResources.put(118, R.drawable.meme118thumb);
		thumbResources.put(120, R.drawable.meme120thumb);
		thumbResources.put(126, R.drawable.meme126thumb);
		thumbResources.put(129, R.drawable.meme129thumb);
		thumbResources.put(130, R.drawable.meme130thumb);
		thumbResources.put(132, R.drawable.meme132thumb);
		thumbResources.put(133, R.drawable.meme133thumb);
		thumbResources.put(134, R.drawable.meme134thumb);
		thumbResources.put(135, R.drawable.meme135thumb);
		thumbResources.put(136, R.drawable.meme136thumb);
		thumbResources.put(137, R.drawable.meme137thumb);
		thumbResources.put(138, R.drawable.meme138thumb);
		thumbResources.put(139, R.drawable.meme139thumb);
		thumbResources.put(140, R.drawable.meme140thumb);
		thumbResources.put(141, R.drawable.meme141thumb);
		thumbResources.put(142, R.drawable.meme142thumb);
		thumbResources.put(143, R.drawable.meme143thumb);
		thumbResources.put(144, R.drawable.meme144thumb);
		thumbResources.put(145, R.drawable.meme145thumb);
		thumbResources.put(146, R.drawable.meme146thumb);
		thumbResources.put(147, R.drawable.meme147thumb);
		thumbResources.put(148, R.drawable.meme148thumb);
		thumbResources.put(149, R.drawable.meme149thumb);
		thumbResources.put(150, R.drawable.meme150thumb);
		thumbResources.put(151, R.drawable.meme151thumb);
		thumbResources.put(152, R.drawable.meme152thumb);
		thumbResources.put(153, R.drawable.meme153thumb);
		thumbResources.put(154, R.drawable.meme154thumb);
		thumbResources.put(155, R.drawable.meme155thumb);
		thumbResources.put(156, R.drawable.meme156thumb);
		thumbResources.put(157, R.drawable.meme157thumb);
		thumbResources.put(158, R.drawable.meme158thumb);
		thumbResources.put(159, R.drawable.meme159thumb);
		thumbResources.put(160, R.drawable.meme160thumb);
		thumbResources.put(161, R.drawable.meme161thumb);
		thumbResources.put(162, R.drawable.meme162thumb);
		thumbResources.put(163, R.drawable.meme163thumb);
		thumbResources.put(164, R.drawable.meme164thumb);
		thumbResources.put(165, R.drawable.meme165thumb);
		thumbResources.put(166, R.drawable.meme166thumb);
		thumbResources.put(167, R.drawable.meme167thumb);
		thumbResources.put(168, R.drawable.meme168thumb);
		thumbResources.put(169, R.drawable.meme169thumb);
		thumbResources.put(170, R.drawable.meme170thumb);
		thumbResources.put(171, R.drawable.meme171thumb);
		thumbResources.put(172, R.drawable.meme172thumb);
		thumbResources.put(173, R.drawable.meme173thumb);
		thumbResources.put(174, R.drawable.meme174thumb);
		thumbResources.put(175, R.drawable.meme175thumb);
		thumbResources.put(176, R.drawable.meme176thumb);
		thumbResources.put(177, R.drawable.meme177thumb);
		thumbResources.put(178, R.drawable.meme178thumb);
		thumbResources.put(179, R.drawable.meme179thumb);
		thumbResources.put(180, R.drawable.meme180thumb);
		thumbResources.put(181, R.drawable.meme181thumb);
		thumbResources.put(182, R.drawable.meme182thumb);
		thumbResources.put(183, R.drawable.meme183thumb);
		thumbResources.put(184, R.drawable.meme184thumb);
		thumbResources.put(185, R.drawable.meme185thumb);
		thumbResources.put(186, R.drawable.meme186thumb);
		thumbResources.put(187, R.drawable.meme187thumb);
		thumbResources.put(188, R.drawable.meme188thumb);
		thumbResources.put(189, R.drawable.meme189thumb);
		thumbResources.put(190, R.drawable.meme190thumb);
		thumbResources.put(191, R.drawable.meme191thumb);
		thumbResources.put(192, R.drawable.meme192thumb);
		thumbResources.put(193, R.drawable.meme193thumb);
		thumbResources.put(194, R.drawable.meme194thumb);
		thumbResources.put(195, R.drawable.meme195thumb);
		thumbResources.put(196, R.drawable.meme196thumb);
		thumbResources.put(197, R.drawable.meme197thumb);
		thumbResources.put(198, R.drawable.meme198thumb);
		thumbResources.put(199, R.drawable.meme199thumb);
		thumbResources.put(200, R.drawable.meme200thumb);
		thumbResources.put(201, R.drawable.meme201thumb);
		thumbResources.put(202, R.drawable.meme202thumb);
		thumbResources.put(203, R.drawable.meme203thumb);
		thumbResources.put(204, R.drawable.meme204thumb);
		thumbResources.put(205, R.drawable.meme205thumb);
		thumbResources.put(206, R.drawable.meme206thumb);
		thumbResources.put(207, R.drawable.meme207thumb);
		thumbResources.put(208, R.drawable.meme208thumb);
		thumbResources.put(209, R.drawable.meme209thumb);
		thumbResources.put(210, R.drawable.meme210thumb);
		thumbResources.put(211, R.drawable.meme211thumb);
		thumbResources.put(212, R.drawable.meme212thumb);
		thumbResources.put(213, R.drawable.meme213thumb);
		thumbResources.put(214, R.drawable.meme214thumb);
		thumbResources.put(215, R.drawable.meme215thumb);
		thumbResources.put(216, R.drawable.meme216thumb);
		thumbResources.put(217, R.drawable.meme217thumb);
		thumbResources.put(218, R.drawable.meme218thumb);
		thumbResources.put(219, R.drawable.meme219thumb);
		thumbResources.put(220, R.drawable.meme220thumb);
		thumbResources.put(221, R.drawable.meme221thumb);
		thumbResources.put(222, R.drawable.meme222thumb);
		thumbResources.put(223, R.drawable.meme223thumb);
		thumbResources.put(224, R.drawable.meme224thumb);
		thumbResources.put(225, R.drawable.meme225thumb);
		thumbResources.put(226, R.drawable.meme226thumb);
		thumbResources.put(227, R.drawable.meme227thumb);
		thumbResources.put(228, R.drawable.meme228thumb);
		thumbResources.put(229, R.drawable.meme229thumb);
		thumbResources.put(230, R.drawable.meme230thumb);
		thumbResources.put(231, R.drawable.meme231thumb);
		thumbResources.put(232, R.drawable.meme232thumb);
		thumbResources.put(233, R.drawable.meme233thumb);
		thumbResources.put(234, R.drawable.meme234thumb);
		thumbResources.put(235, R.drawable.meme235thumb);
		thumbResources.put(236, R.drawable.meme236thumb);
		thumbResources.put(237, R.drawable.meme237thumb);
		thumbResources.put(238, R.drawable.meme238thumb);
		thumbResources.put(239, R.drawable.meme239thumb);
		thumbResources.put(240, R.drawable.meme240thumb);
		thumbResources.put(241, R.drawable.meme241thumb);
		thumbResources.put(242, R.drawable.meme242thumb);
		thumbResources.put(243, R.drawable.meme243thumb);
		thumbResources.put(244, R.drawable.meme244thumb);
		thumbResources.put(245, R.drawable.meme245thumb);
		thumbResources.put(246, R.drawable.meme246thumb);
		thumbResources.put(247, R.drawable.meme247thumb);
		thumbResources.put(248, R.drawable.meme248thumb);
		thumbResources.put(249, R.drawable.meme249thumb);
		thumbResources.put(250, R.drawable.meme250thumb);
		thumbResources.put(251, R.drawable.meme251thumb);
		thumbResources.put(252, R.drawable.meme252thumb);
		thumbResources.put(253, R.drawable.meme253thumb);
		thumbResources.put(254, R.drawable.meme254thumb);
		thumbResources.put(255, R.drawable.meme255thumb);
		thumbResources.put(256, R.drawable.meme256thumb);
		thumbResources.put(257, R.drawable.meme257thumb);
		thumbResources.put(258, R.drawable.meme258thumb);
		thumbResources.put(259, R.drawable.meme259thumb);
		thumbResources.put(260, R.drawable.meme260thumb);
		thumbResources.put(261, R.drawable.meme261thumb);
	}
	
	/**
	 * Construction does all the bitmap decoding for uncached built-in ids on the calling thread:
	 * resource decodes and file reads happen inside this constructor.
	 */
	public MemeList(Activity activity)
	{
		this.activity = activity;
		// populateMemes runs before populateThumbResources, so every addItem call it makes checks
		// thumbResources before any put call has been made on it. Swapping these two calls can
		// change which branch addItem takes for ids that appear in both lists, such as 77.
		populateMemes();
		populateThumbResources();
	}
	
	/**
	 * Only a non-null decode result reaches the final bitmaps.put call at the bottom. Failed reads
	 * are logged or swallowed, and nothing is stored for them.
	 */
	private void loadBitmap(MemeInfo meme)
	{
		if (bitmaps.get(meme.getId()) == null)
		{
			Bitmap bitmap = null;
			// The entry's type picks the source. A MemeItem reads the file named by getFullFile. A
			// CustomMeme or Meme uses its ready flag to choose between a drawable and a file named
			// by sourceUrl. Any other MemeInfo leaves bitmap null, and nothing is cached.
			if (meme instanceof MemeItem)
			{
				try
				{
					// Tried first: the app's external files directory joined with getFullFile().
					File file = new File(activity.getExternalFilesDir(null), ((MemeItem) meme).getFullFile());
					// A missing file skips straight to the private-storage fallback below without
					// printing anything.
					if (file.exists())
					{
						InputStream stream = activity.getContentResolver().openInputStream(Uri.fromFile(file));
						bitmap = BitmapFactory.decodeStream(stream);
						stream.close();
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Fall back to the app's private file storage
				if (bitmap == null)
				{
					FileInputStream stream = null;
					try
					{
						// If the name is absent from private storage, openFileInput throws
						// FileNotFoundException, an IOException, which the empty catch swallows,
						// leaving bitmap null.
						stream = activity.openFileInput(((MemeItem) meme).getFullFile());
						bitmap = BitmapFactory.decodeStream(stream);
					}
					catch (IOException e)
					{}
					finally
					{
						// The finally block closes whatever was opened, including when
						// decodeStream returned null, and ignores any failure to close.
						if (stream != null)
						{
							try
							{
								stream.close();
							}
							catch (IOException e)
							{}
						}
					}
				}
			}
			else
			{
				FileInputStream stream = null;
				// Both typed branches below either cache a drawable right away or leave an open
				// stream for the shared close step further down.
				if (meme instanceof CustomMeme)
				{
					CustomMeme cmeme = (CustomMeme) meme;
					
					// When ready is set, getThumbResource() is passed as the drawable resource id. The
					// result goes straight to bitmaps.put, and bitmap stays null, so the check at
					// the end stores nothing more.
					if (cmeme.ready)
					{
						MemeList.bitmaps.put(cmeme.getId(),
								BitmapFactory.decodeResource(activity.getResources(), cmeme.getThumbResource()));
					}
					else
					{
						try
						{
							// Unlike the MemeItem branch, there is no exists() check here: a
							// missing file makes the FileInputStream constructor throw
							// FileNotFoundException, which the IOException catch absorbs.
							File file = new File(activity.getExternalFilesDir(null), cmeme.sourceUrl);
							stream = new FileInputStream(file);
							bitmap = BitmapFactory.decodeStream(stream);
						}
						catch (IOException e)
						{
							// The only throwing call is the constructor, so stream was never
							// opened; keeping it null skips the close step, and bitmap stays null,
							// so nothing is cached.
							stream = null;
						}
					}
					
				}
				else if (meme instanceof Meme)
				{
					Meme ameme = (Meme) meme;
					
					// Same split as the CustomMeme branch: a ready Meme decodes getThumbResource()
					// straight into the cache, otherwise the file named by sourceUrl under the
					// external files directory is read.
					if (ameme.ready)
					{
						MemeList.bitmaps.put(ameme.getId(),
								BitmapFactory.decodeResource(activity.getResources(), ameme.getThumbResource()));
					}
					else
					{
						try
						{
							File file = new File(activity.getExternalFilesDir(null), ameme.sourceUrl);
							stream = new FileInputStream(file);
							bitmap = BitmapFactory.decodeStream(stream);
						}
						catch (IOException e)
						{
							stream = null;
						}
					}
					
				}
				// Closes the stream from whichever not-ready branch opened it; the ready branches
				// never open one, so stream is still null for them.
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e2)
					{}
				}
			}
			// Reached with a non-null bitmap only on the MemeItem path or a not-ready path that
			// decoded successfully.
			if (bitmap != null)
			{
				MemeList.bitmaps.put(meme.getId(), bitmap);
			}
		}
	}
	
	/**
	 * Counts list entries, including those whose bitmap could not be loaded.
	 */
	public int size()
	{
		return items.size();
	}
	
	public MemeInfo getItem(int i)
	{
		// The index follows insertion order; an index outside 0 to size() - 1 makes ArrayList
		// throw IndexOutOfBoundsException.
		return items.get(i);
	}
	
	/**
	 * A linear scan of items in list order. If several entries share an id, the earliest one wins;
	 * an absent id returns null, so callers must check for it.
	 */
	public MemeInfo findById(long id)
	{
		Iterator<MemeInfo> iterator = iterator();
		while (iterator.hasNext())
		{
			MemeInfo next = iterator.next();
			if (next.getId() == id)
			{
				return next;
			}
		}
		return null;
	}
	
	/**
	 * Passing false returns every entry; passing true returns only those whose isFavorite() is
	 * true. In both cases the result is a new list in items order.
	 */
	public ArrayList<MemeInfo> getItems(boolean isFavorite)
	{
		if (!isFavorite)
		{
			// A shallow copy: callers can add to or remove from it without touching items, but the
			// MemeInfo objects are the same ones the list holds.
			return new ArrayList<MemeInfo>(items);
		}
		else
		{
			ArrayList<MemeInfo> favMemes = new ArrayList<MemeInfo>();
			Iterator<MemeInfo> iterator = iterator();
			while (iterator.hasNext())
			{
				MemeInfo memeInfo = iterator.next();
				if (memeInfo.isFavorite())
				{
					favMemes.add(memeInfo);
				}
			}
			// If no entry is a favourite, this is an empty list, not null.
			return favMemes;
		}
	}
	
	/**
	 * Returns false only when an equal entry is already listed, and then nothing is loaded.
	 * Otherwise it appends the entry and tries to cache its bitmap, returning true even if no
	 * bitmap could be decoded.
	 */
	public boolean addItem(MemeInfo meme)
	{
		// contains compares with equals, so what counts as a duplicate depends on MemeInfo.equals,
		// not on id alone.
		if (!items.contains(meme))
		{
			items.add(meme);
			// An id cached earlier, by this or another MemeList or by loadExternalBitmap, is not
			// decoded again.
			if (bitmaps.get(meme.getId()) == null)
			{
				// The drawable map takes priority over loadBitmap. Example after construction: an
				// entry with id 150 (mapped, not cached) decodes meme150thumb, while one with id
				// 39 (in neither list) goes to loadBitmap.
				if (thumbResources.get(meme.getId()) != null)
				{
					loadResourceBitmap(meme.getId(), thumbResources.get(meme.getId()));
				}
				else
				{
					loadBitmap(meme);
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasThumbResource(long id)
	{
		// True only for the ids put by populateThumbResources, because nothing else in this class
		// writes to thumbResources.
		return thumbResources.get(id) != null;
	}
	
	public boolean removeItem(MemeInfo meme)
	{
		// Removes the first equal entry and reports whether one was found. Its bitmap stays in the
		// static cache, so adding it back later needs no decode.
		return items.remove(meme);
	}
	
	@Override
	public Iterator<MemeInfo> iterator()
	{
		// A live iterator over items. Calling addItem or removeItem while iterating makes
		// ArrayList's iterator throw ConcurrentModificationException on its next call, and
		// iterator.remove() deletes from items directly.
		return items.iterator();
	}
	
}
