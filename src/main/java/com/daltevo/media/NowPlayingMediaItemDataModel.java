/*
 * Keeps the now-playing queue as two lists: the logical order, and, only while shuffle is on, the
 * same items in random order with the current item first. The read, position and move calls go to
 * the shuffled list while shuffling and to the logical list otherwise, while size reads the
 * logical list. Incoming items first get fresh IDs where they collide, the lists change under
 * lockUpdates/unlockUpdates, and fireUpdate then publishes the active list. The shuffle flag is
 * loaded from and saved to NetPlayerPreferences.
 */
package com.daltevo.media;

import android.content.Context;

import com.daltevo.netplayer.NetPlayerPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Manages the now playing list, in logical order and, while shuffling, in shuffled order.
 */
public class NowPlayingMediaItemDataModel extends MediaItemDataModel {

	// The items in primary (logical) order
	private MediaItemList mediaItems;

	// The items in shuffled order. Not maintained if this is the non-shuffle case.
	private MediaItemList shuffledItems;

	public NowPlayingMediaItemDataModel(Context context, MediaItemsDataModel parent) {
		super(parent, NowPlayingMediaProvider.getRootMediaItem());

		prefs = new NetPlayerPreferences(context);
		// Shuffle state comes from preferences, so the shuffled list is created here only when
		// shuffle was left on.
		isShuffle = prefs.isShuffleMode();

		repeatMode = RepeatMode.NoRepeat;
		mediaItems = new MediaItemList(getMediaItem());
		if (isShuffle) {
			shuffledItems = new MediaItemList(mediaItems);
		}
		this.loadRequested = false;	
		setEditMode(true);
	}

	private RepeatMode repeatMode = RepeatMode.NoRepeat;

	private final NetPlayerPreferences prefs;
	private boolean isShuffle = false;
	private Random random = new Random();
	
	@Override
	protected void maybeStartLoad() {
		// No load is ever started; the list is filled only by the play and queue calls below.
		loadRequested = false;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		this.repeatMode = mode;
	}

	public int getNowPlaying() {
		if (isShuffle()) {
			return shuffledItems.getNowPlaying();
		} else {
			return mediaItems.getNowPlaying();
		}
	}

	public void setNowPlaying(int i, boolean keepPaused) {
		if (isShuffle()) {
			shuffledItems.setNowPlaying(i, keepPaused);
		} else {
			mediaItems.setNowPlaying(i, keepPaused);
		}
	}

	public boolean isShuffle() {
		return isShuffle;
	}

	public void setShuffle(boolean shuffle) {
		if (isShuffle != shuffle) {
			isShuffle = shuffle;
			prefs.setShuffleMode(isShuffle);

			if (isShuffle) {
				// Shuffle a copy with the current logical item moved to the front.
				MediaItemList list = new MediaItemList(mediaItems);
				shuffleAroundCurrentItem(list);
				// Make sure newly built list is at the same position with the same pause state.
				list.setNowPlaying(mediaItems.getNowPlayingItem(), mediaItems.isPaused());
				// The new list is assigned only after it is fully built and positioned.
				shuffledItems = list;
			} else {
				// We are going from shuffle to non-shuffle. Set the nowPlaying item
				// back to the non-shuffled playlist.
				MediaItem nowPlaying = shuffledItems.getNowPlayingItem();
				// Restored by item rather than index, since positions differ between the two
				// orders.
				mediaItems.setNowPlaying(nowPlaying, shuffledItems.isPaused());
				shuffledItems = null;
			}
			fireUpdate();
		}
	}

	/**
	 * Fisher-Yates over the whole list: step i swaps slot i with a random slot in [i, size).
	 */
	private void shuffleList(MediaItemList list) {
		for (int i = 0; i < list.size(); i++) {
			int j = random.nextInt(list.size() - i) + i;
			MediaItem item = list.get(i);
			list.set(i, list.get(j));
			list.set(j, item);
		}
	}

	private void shuffleAroundCurrentItem(MediaItemList list) {
		// Zero or one item needs no shuffle; otherwise the current logical index is moved to the
		// front.
		if (list.size() <= 1) {
			return;
		}
		shuffleAroundCurrentItem(list, mediaItems.getNowPlaying());
	}

	/**
	 * Moves the item at initialIndex to slot 0 and shuffles slots 1 onward, so that item plays
	 * first. An index of -1 or past the end picks a random start; with size 4 and index 7,
	 * nextInt(4) chooses it.
	 */
	void shuffleAroundCurrentItem(MediaItemList list, int initialIndex) {
		if (list.size() == 0) {
			return;
		}
		if (initialIndex == -1 || initialIndex >= list.size()) {
			initialIndex = random.nextInt(list.size());
		}
		MediaItem item = list.get(initialIndex);
		list.set(initialIndex, list.get(0));
		list.set(0, item);

		// Now shuffle everything after the current song in a fisher-yates shuffle
		for (int i = 1; i < list.size(); i++) {
			int j = random.nextInt(list.size() - i) + i;
			item = list.get(i);
			list.set(i, list.get(j));
			list.set(j, item);
		}
	}

	public int size() {
		return mediaItems.size();
	}

	public void moveItem(int from, int to) {
		if (isShuffle()) {
			shuffledItems.moveItem(from, to);
		} else {
			mediaItems.moveItem(from, to);
		}
	}

	public MediaItem[] toArray(MediaItem[] array) {
		if (isShuffle()) {
			return shuffledItems.toArray(array);
		} else {
			return mediaItems.toArray(array);
		}
	}

	public MediaItem get(int i) {
		if (isShuffle()) {
			return shuffledItems.get(i);
		} else {
			return mediaItems.get(i);
		}
	}

	public void playNow(MediaItem item) {
		MediaItemList list = new MediaItemList();
		list.add(item);
		playNow(list, 0);
	}
	/**
	 * An initialIndex of -1 means shuffle the whole list and start at 0; shuffleWhole becomes 1 in
	 * that case and 0 otherwise.
	 */
	public void playNow(MediaItemList list, int initialIndex) {
		list = makeUniqueIds(list);
		int shuffleWhole = -1;
		if (initialIndex == shuffleWhole) {
			shuffleWhole = 1;
			initialIndex = 0;
		} else {
			shuffleWhole = 0;
		}
		mediaItems.lockUpdates();
		mediaItems.clear();

		// Rotate the list so that the item to play now comes first.
		for (int i = initialIndex; i < list.size(); i++) {
			mediaItems.add(list.get(i));
		}
		for (int i = 0; i < initialIndex; i++) {
			mediaItems.add(list.get(i));
		}
		mediaItems.setNowPlaying(0, true);

		mediaItems.unlockUpdates();

		if (isShuffle()) {
			shuffledItems.lockUpdates();
			shuffledItems.clear();
			// The shuffled list takes the unrotated input, so initialIndex still points at the
			// chosen item when it is moved to the front.
			shuffledItems.addAll(list);
			if (shuffleWhole != 0) {
				shuffleList(shuffledItems);
			} else {
				shuffleAroundCurrentItem(shuffledItems, initialIndex);
			}
			shuffledItems.setNowPlaying(0, true);
			shuffledItems.unlockUpdates();
		}
		fireUpdate();
	}

	/**
	 * Works on a copy. Any item whose ID is already in the queue or earlier in the batch is
	 * replaced by a copy with a new ID. Adding A twice to an empty queue keeps the first A and
	 * gives the second a new ID.
	 */
	private MediaItemList makeUniqueIds(MediaItemList copies) {
		copies = new MediaItemList(copies);
		HashSet<Long> tagSet = new HashSet<Long> ();
		for (int i = 0; i < mediaItems.size(); i++) {
			MediaItem item = mediaItems.get(i);
			tagSet.add(item.getID());
		}
		for (int i = 0; i < copies.size(); i++) {
			MediaItem item = copies.get(i);
			if (tagSet.contains(item.getID())) {
				item = new MediaItem(item);
				item.assignNewId();
				copies.set(i, item);
			}
			tagSet.add(item.getID());
		}
		return copies;
	}

	public void playNext(MediaItemList list) {
		list = makeUniqueIds(list);
		if (isShuffle()) {
			// Only allowed in logical order; shuffle must be off before calling this.
			throw new IllegalStateException("Not permitted.");
		}
		int i = mediaItems.getNowPlaying();
		// Inserts just after the current item, or appends when nothing valid is playing. With
		// current index 2, the items go to 3, 4 and so on, keeping their order.
		if (i == -1 || i > mediaItems.size() - 1) {
			i = mediaItems.size();
		} else {
			i++;
		}
		mediaItems.lockUpdates();
		for (int j = 0; j < list.size(); j++, i++) {
			mediaItems.add(i, list.get(j));
		}
		mediaItems.unlockUpdates();
		fireUpdate();
	}

	public void addToQueue(MediaItemList list) {
		list = makeUniqueIds(list);
		mediaItems.lockUpdates();
		for (int i = 0; i < list.size(); i++) {
			mediaItems.add(list.get(i));
		}
		mediaItems.unlockUpdates();
		if (isShuffle()) {
			MediaItem nowPlaying = null;
			int i = shuffledItems.getNowPlaying();
			if (i >= 0 && i < shuffledItems.size()) {
				nowPlaying = shuffledItems.get(i);
			}
			shuffledItems.lockUpdates();
			// Without repeat, new items go only after the current position, so they are still
			// ahead in playback. pos is the slot after the current item, clamped to size, or the
			// end when nothing plays.
			if (repeatMode == RepeatMode.NoRepeat) {
				int pos = shuffledItems.getNowPlaying();
				if (pos == -1) {
					pos = shuffledItems.size();
				} else {
					++pos;
					if (pos > shuffledItems.size()) {
						pos = shuffledItems.size();
					}
				}
				for (i = 0; i < list.size(); i++) {
					MediaItem item = list.get(i);
					// The range is [pos, size] inclusive: pos 3 and size 5 give nextInt(3)+3, so 3
					// to 5.
					int insertionPoint = random.nextInt(shuffledItems.size() + 1 - pos) + pos;
					shuffledItems.add(insertionPoint, item);
				}
				if (nowPlaying == null) {
					// There's no current song loaded. That will be the next song in the queue.
					if (pos < shuffledItems.size()) {
						nowPlaying = shuffledItems.get(pos);
					}
				}
			} else {
				// In repeat mode the new items may go anywhere in the shuffled list.
				for (i = 0; i < list.size(); i++) {
					// With repeat the new items may go anywhere from 0 to size, and the first one
					// becomes current if none was set.
					int insertionPoint = random.nextInt(shuffledItems.size() + 1);
					shuffledItems.add(insertionPoint, list.get(i));
					if (nowPlaying == null) {
						nowPlaying = list.get(i);
					}
				}
			}
			// Insertions before the current item shift its index, so it is found again by lookup.
			i = shuffledItems.indexOf(nowPlaying);
			shuffledItems.setNowPlaying(i);
			shuffledItems.unlockUpdates();
		}
		fireUpdate();
	}

	public void clear() {
		// The shuffled list is null when shuffle is off.
		if (shuffledItems != null) {
			shuffledItems.clear();
		}
		mediaItems.clear();
		fireUpdate();
	}

	private void fireUpdate() {
		MediaItemList items = getMediaItemList();
		if (isShuffle()) {
			items.copy(shuffledItems);
			fireResultsReady(items, true);
		} else {
			items.copy(mediaItems);
			fireResultsReady(items, true);
		}
	}

	/**
	 * While shuffling, the selected items are removed from the logical order and shuffledList
	 * becomes the new shuffled order. Otherwise shuffledList replaces the logical list. Either way
	 * the current position comes from shuffledList.
	 */
	public void applyEdits(List<MediaItem> selected, MediaItemList shuffledList) {
		if (isShuffle()) {
			mediaItems.removeAll(selected);
			shuffledItems.setList(shuffledList);
			shuffledItems.setNowPlaying(shuffledList.getNowPlaying());
		} else {
			mediaItems.setList(shuffledList);
			mediaItems.setNowPlaying(shuffledList.getNowPlaying());
		}
		fireUpdate();
	}
}
