/*
 * Drives a feed RecyclerView whose rows are chosen per item: getItemViewType maps each item to a
 * layout resource id, onCreateViewHolder inflates that id and wraps it in a matching holder, and
 * onBindViewHolder sends the item to a binder picked by the same id. Topic, grid and author rows
 * hold nested RecyclerViews whose holders are cached and reused while detached, and whose inner
 * adapters receive the item's sub-list on bind. getItemViewType also writes state: it rewrites
 * unplayable video items to big-picture mode and stores grid span and spacing values that a new
 * grid holder reads. Recycled video holders release their player and cancel two pending callbacks.
 */
package app.feed.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.article.ArticleCollection;
import app.article.ArticleData;
import app.base.adapter.BaseListAdapter;
import binder.BaseRecyclerAdapter;
import app.base.holder.BaseViewHolder;
import app.base.holder.BigPictureHolder;
import app.base.holder.CompactTextHolder;
import viewholder.DefaultHolder;
import app.base.holder.GridHolder;
import app.base.holder.HorizontalListHolder;
import viewholder.PictureGroupHolder;
import viewholder.SpecialHolder;
import viewholder.VideoHolder;
import app.feed.binder.ImageBinder;
import app.model.ContentItem;
import app.model.LayoutStyle;
import app.news.model.UserListResponse;
import app.term.TermList;
import xsq.XsqConfig;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.adapter.repository.WaterfallAdapter;
import cn.melrenia.qjm.adapter.repository.ListNormalNewsRepo;
import cn.melrenia.qjm.adapter.repository.NewsCardAdapter;
import cn.melrenia.qjm.adapter.repository.PictureGroupAdapter;
import cn.melrenia.qjm.adapter.repository.VideoAdapter;
import cn.melrenia.qjm.common.StringDateUtils;

import app.recycler.GridSpacingDecorationCached;

import org.xutils.common.Callback;

import viewholder.NewsImage8Holder;
import viewholder.NewsImage2Holder;
import viewholder.NewsImage3Holder;
import viewholder.NewsImage4Holder;
import viewholder.NewsImage5Holder;
import viewholder.NewsImage6Holder;
import viewholder.NewsImage7Holder;
import viewholder.NewsImage9Holder;
import viewholder.NewsViewHolder;
import viewholder.TopicListHolder;

import java.util.List;

public class FeedAdapter<T extends ArticleCollection> extends BaseListAdapter<T> {
    /**
     * Cached holders for the three nested-list rows, each handed out again by its create method
     * while its view has no parent.
     */
    private GridHolder gridHolder;
    /**
     * Points only at the adapter of the newest grid holder; binding reads the adapter from the
     * holder's own list instead, so older holders keep theirs.
     */
    private GridTextAdapter gridAdapter;
    private HorizontalListHolder authorsHolder;
    private AuthorAdapter authorsAdapter;
    private TopicListHolder topicGridHolder;
    private TopicAdapter topicAdapter;
    /**
     * Row binders are made lazily on first use and shared by every holder of their type;
     * specialBinder alone is replaced on each bind.
     */
    private BaseRecyclerAdapter bigPictureBinder;
    private BaseRecyclerAdapter normalBinder;
    private BaseRecyclerAdapter pictureGroupBinder;
    private BaseRecyclerAdapter specialBinder;
    private BaseRecyclerAdapter videoBinder;
    /**
     * Written by getItemViewType for each TYPE_XSQ item it types and read only when
     * createGridHolder builds a new holder.
     */
    private int gridSpanCount;
    private int gridSpacing;
    private int gridEdgeSpacing;

    /**
     * Built once and handed out again while its view is detached; a view still attached (to a
     * list that a detached tab left behind) gets a new holder and a new AuthorAdapter.
     */
    private BaseViewHolder createAuthorsHolder(View view) {
        if (authorsHolder == null || authorsHolder.itemView.getParent() != null) {
            authorsHolder = new HorizontalListHolder(view);
            authorsHolder.horizontalList.setNestedScrollingEnabled(true);
            authorsHolder.horizontalList.setHasFixedSize(true);
            // The horizontal layout manager is built from the application context rather than the
            // adapter's context.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
            authorsHolder.horizontalList.setLayoutManager(linearLayoutManager);
            // A fresh AuthorAdapter goes with every new holder; the field keeps only the newest,
            // which is why onBindViewHolder reads the adapter back from the holder's list.
            authorsAdapter = new AuthorAdapter();
            authorsHolder.horizontalList.setAdapter(authorsAdapter);
            authorsHolder.horizontalList.setAutoNestedParent(true);
        }
        // When the cached holder is returned, the view just inflated by onCreateViewHolder is
        // dropped unused.
        return authorsHolder;
    }

    /**
     * Reused like the author row. The topic items are laid out in a two-column grid.
     */
    private BaseViewHolder createTopicHolder(View view) {
        if (topicGridHolder == null || topicGridHolder.itemView.getParent() != null) {
            topicGridHolder = new TopicListHolder(view);
            topicGridHolder.topicList.setHasFixedSize(true);
            // Two spans per row, with no span lookup, so every topic cell takes one column.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
            topicGridHolder.topicList.setLayoutManager(gridLayoutManager);
            topicAdapter = new TopicAdapter();
            topicGridHolder.topicList.setAdapter(topicAdapter);
        }
        return topicGridHolder;
    }

    /**
     * Reused like the author row, so the span count and spacings read here are those stored by
     * getItemViewType for the grid item seen when the holder was built.
     */
    private BaseViewHolder createGridHolder(View view) {
        if (gridHolder == null || gridHolder.itemView.getParent() != null) {
            gridHolder = new GridHolder(view);
            gridHolder.grid.setNestedScrollingEnabled(false);
            gridHolder.grid.setHasFixedSize(true);
            // RecyclerView asks for a position's view type before creating its holder, so these
            // are the values of the latest TYPE_XSQ item typed; e.g. span count 4 and spacing 8
            // give a four-column grid with that decoration.
            int mSpanCount = gridSpanCount;
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context.getApplicationContext(), mSpanCount);
            gridHolder.grid.setLayoutManager(gridLayoutManager);
            int spacing = gridSpacing;
            GridSpacingDecorationCached itemOffsetDecoration = new GridSpacingDecorationCached(gridLayoutManager, spacing, gridEdgeSpacing, false);
            gridHolder.grid.addItemDecoration(itemOffsetDecoration);
            // Kept in a final local so the span lookup below stays tied to this grid after
            // gridAdapter moves to a newer one.
            final GridTextAdapter ownAdapter = new GridTextAdapter();
            gridAdapter = ownAdapter;
            // The lookup reads this grid's own adapter on every call, so each cell's width in spans
            // comes from that cell's item.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    return ownAdapter.getSpanSize(i);
                }
            });
            gridHolder.grid.setAdapter(gridAdapter);
        }
        return gridHolder;
    }

    @Override
    public void setItems(List<T> items) {
        // The old size must be read before clear so the removal notice covers every old row; e.g.
        // 5 old and 3 new items give remove 0..5 then insert 0..3.
        int oldSize = this.items.size();
        this.items.clear();
        // When the new list counts as empty, the adapter ends empty and only the removal is
        // notified.
        if (!StringDateUtils.isEmpty(items)) {
            this.items.addAll(items);
        }
        notifyItemRangeRemoved(0, oldSize);
        if (!StringDateUtils.isEmpty(items))
            notifyItemRangeInserted(0, items.size());
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The type is recomputed rather than taken from the holder, and this call can rewrite a
        // video item's mode as a side effect.
        int type = getItemViewType(position);
        T item = items.get(position);
        // A null item gets only the base class's bind.
        if (item != null)
            switch (type) {
                case R.layout.layout_now_info_list_item_img1:
                case R.layout.layout_now_info_list_item_img2:
                case R.layout.layout_now_info_list_item_img3:
                case R.layout.layout_now_info_list_item_img4:
                case R.layout.layout_now_info_list_item_img5:
                case R.layout.layout_now_info_list_item_img6:
                case R.layout.layout_now_info_list_item_img7:
                case R.layout.layout_now_info_list_item_img8:
                case R.layout.layout_now_info_list_item_img9:
                    // All nine image-count layouts share one path: a new ImageBinder per bind,
                    // with the holder cast to NewsViewHolder.
                    new ImageBinder(context).bind((NewsViewHolder) holder, items.get(position));
                    break;
                case R.layout.layout_now_info_topic_list: {
                    // The item must be a TermList here, since getItemViewType returns this layout
                    // only for TermList items; its pictures are handed to the nested topic
                    // adapter.
                    TermList termList = (TermList) items.get(position);
                    ((TopicAdapter) ((TopicListHolder) holder).topicList.getAdapter()).setItems(termList.getPictures());
                }
                break;
                case R.layout.xsq_recyview_grid_layout: {
                    // XsqConfig supplies the cells; each cell's column width then comes from
                    // GridTextAdapter.getSpanSize through the lookup set in createGridHolder.
                    XsqConfig xsqData = (XsqConfig) item;
                    ((GridTextAdapter) ((GridHolder) holder).grid.getAdapter()).setItems(xsqData.getItems());
                }
                break;
                case R.layout.main_listitem_recommend_authors: {
                    // The author row's nested adapter is read from the holder's list, not the
                    // authorsAdapter field, so a rebuilt holder still gets its own data.
                    UserListResponse userList = (UserListResponse) item;
                    ((AuthorAdapter) ((HorizontalListHolder) holder).horizontalList.getAdapter()).setItems(userList.getPictures());
                }
                break;
                case R.layout.main_listitem_video:
                    if (videoBinder == null)
                        videoBinder = new VideoAdapter(context);
                    videoBinder.bind(holder, item);

                    break;
                case R.layout.main_listitem_special:
                    // Unlike the other binders this one is rebuilt through createSpecialBinder on
                    // every bind.
                    specialBinder = createSpecialBinder();
                    specialBinder.bind(holder, item);
                    break;
                case R.layout.main_listitem_picturegroup:
                    if (pictureGroupBinder == null)
                        pictureGroupBinder = createPictureGroupBinder();
                    pictureGroupBinder.bind(holder, item);
                    break;
                case R.layout.main_listitem_big_picture:
                case R.layout.main_listitem_big_picture_ver: {
                    if (bigPictureBinder == null) {
                        bigPictureBinder = createBigPictureBinder();
                    }
                    bigPictureBinder.bind(holder, item);
                }
                break;
                default:
                    // Compact text, single picture and any type a subclass adds end here;
                    // createNormalNewsBinder runs only while normalBinder is null, so its first
                    // result is kept.
                    if (normalBinder == null)
                        normalBinder = createNormalNewsBinder();
                    normalBinder.bind(holder, item);

                    break;
            }
    }

    /**
     * These factory methods let subclasses swap a row binder; SpecialAdapter overrides
     * createNormalNewsBinder.
     */
    protected BaseRecyclerAdapter createBigPictureBinder() {
        return new WaterfallAdapter(context);
    }

    public BaseRecyclerAdapter createSpecialBinder() {
        return new NewsCardAdapter(context);
    }

    protected BaseRecyclerAdapter createNormalNewsBinder() {
        return new ListNormalNewsRepo<>(context);
    }

    protected BaseRecyclerAdapter createPictureGroupBinder() {
        return new PictureGroupAdapter(context);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id from getItemViewType, so it is inflated as it is
        // before the switch picks a holder class.
        final View view =
                inflater.inflate(viewType, parent, false);
        BaseViewHolder holder = null;
        switch (viewType) {
            case R.layout.layout_now_info_list_item_img1:
                holder = new NewsViewHolder(view);
                break;
            case R.layout.layout_now_info_list_item_img2:
                holder = new NewsImage2Holder(view);
                break;
            case R.layout.layout_now_info_list_item_img3:
                holder = new NewsImage3Holder(view);
                break;
            case R.layout.layout_now_info_list_item_img4:
                holder = new NewsImage4Holder(view);
                break;
            case R.layout.layout_now_info_list_item_img5:
                holder = new NewsImage5Holder(view);
                break;
            case R.layout.layout_now_info_list_item_img6:
                holder = new NewsImage6Holder(view);
                break;
            case R.layout.layout_now_info_list_item_img7:
                holder = new NewsImage7Holder(view);
                break;
            case R.layout.layout_now_info_list_item_img8:
                holder = new NewsImage8Holder(view);
                break;
            case R.layout.layout_now_info_list_item_img9:
                holder = new NewsImage9Holder(view);
                break;
            case R.layout.layout_now_info_topic_list:
                // Topic, grid and author rows may get a cached holder back instead of one built
                // around the view just inflated.
                holder = createTopicHolder(view);
                break;
            case R.layout.xsq_recyview_grid_layout:
                holder = createGridHolder(view);
                break;
            case R.layout.main_listitem_recommend_authors:
                holder = createAuthorsHolder(view);
                break;
            case R.layout.main_listitem_video:
                holder = new VideoHolder(view);
                break;
            case R.layout.main_listitem_special:
                holder = new SpecialHolder(view);
                break;
            case R.layout.main_listitem_picturegroup:
                holder = new PictureGroupHolder(view);
                break;
            case R.layout.main_listitem_big_picture:
            case R.layout.main_listitem_big_picture_ver:
                holder = new BigPictureHolder(view);
                break;
            case R.layout.main_listitem_compact_text:
                // Compact-text rows get their own holder but are bound by the default binder.
                holder = new CompactTextHolder(view);
                break;
            default:
                // The single-picture layout and any unlisted type fall here.
                holder = new DefaultHolder(view);
        }
        return holder;
    }

    @Override
    public void onViewRecycled(@NonNull BaseViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof DefaultHolder)
            ((DefaultHolder) holder).recycle();
        if (holder instanceof VideoHolder) {
            VideoHolder videoHolder = (VideoHolder) holder;
            // A holder with its own player releases just that player; without one, GSYVideoManager
            // releases every video it manages.
            if (videoHolder.player != null) {
                videoHolder.player.release();
            } else {
                com.shuyu.gsyvideoplayer.GSYVideoManager.releaseAllVideos();
            }
            Callback.Cancelable cancelable1 = videoHolder.getCancelable1();
            Callback.Cancelable cancelable2 = videoHolder.getCancelable2();
            // Both requests started for the old item are cancelled if present, so their work stops
            // once the holder is recycled.
            if (cancelable1 != null)
                cancelable1.cancel();
            if (cancelable2 != null)
                cancelable2.cancel();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list returns -1 before items.get could be reached.
        if (StringDateUtils.isEmpty(items))
            return -1;
        ContentItem item = items.get(position);
        ArticleData.ArticleLayout layout = item.getMode();
        // TermList is checked first, so topic rows win over both the Now type and the item's mode.
        if (item instanceof TermList) {
            return R.layout.layout_now_info_topic_list;
        }
        if (item.getType() == ArticleData.ArticleType.Now) {
            // The image count is capped at 9; e.g. 12 names give the 9-image layout, and 0 or 1
            // names give the single-image one.
            switch (Math.min(items.get(position).getNames().size(), 9)) {
                case 2:
                    return R.layout.layout_now_info_list_item_img2;
                case 3:
                    return R.layout.layout_now_info_list_item_img3;
                case 4:
                    return R.layout.layout_now_info_list_item_img4;
                case 5:
                    return R.layout.layout_now_info_list_item_img5;
                case 6:
                    return R.layout.layout_now_info_list_item_img6;
                case 7:
                    return R.layout.layout_now_info_list_item_img7;
                case 8:
                    return R.layout.layout_now_info_list_item_img8;
                case 9:
                    return R.layout.layout_now_info_list_item_img9;
                case 0:
                case 1:
                default:
                    return R.layout.layout_now_info_list_item_img1;
            }
        }
        // Video items without a playable target are shown as big pictures
        if (layout == ArticleData.ArticleLayout.TYPE_VOD
                && (item.getTarget() == null
                || !item.getTarget().isShowMedia())) {
            // setMode writes the change back, so later calls and the big-picture binder see
            // TYPE_BIG_PICTURE instead of TYPE_VOD.
            layout = ArticleData.ArticleLayout.TYPE_BIG_PICTURE;
            item.setMode(layout);
        }
        switch (layout) {
            case TYPE_COMPACT_TEXT:
                return R.layout.main_listitem_compact_text;
            case TYPE_PICTURES:
                return R.layout.main_listitem_picturegroup;
            case TYPE_BIG_PICTURE:
                // A null target counts as LayoutStyle.None, so only a Waterfall target picks the
                // vertical big-picture layout.
                LayoutStyle layoutStyle = item.getTarget() == null ? LayoutStyle.None : item.getTarget().getLayoutStyle();
                if (layoutStyle == LayoutStyle.Waterfall) {
                    return R.layout.main_listitem_big_picture_ver;
                }
                return R.layout.main_listitem_big_picture;
            case TYPE_XSQ:
                // Casting assumes every TYPE_XSQ item is an XsqConfig; the three values are stored
                // as a side effect for createGridHolder.
                XsqConfig gridLayoutData = (XsqConfig) items.get(position);
                gridSpanCount = gridLayoutData.getSpanCount();
                gridSpacing = gridLayoutData.getSpacing();
                gridEdgeSpacing = gridLayoutData.getEdgeSpacing();
                return R.layout.xsq_recyview_grid_layout;
            case TYPE_RECOMMEND_AUTHORS:
                return R.layout.main_listitem_recommend_authors;

            case TYPE_INDEX_LIST_SPECIAL: {
                return R.layout.main_listitem_special;
            }
            case TYPE_VOD:
                return R.layout.main_listitem_video;
            case TYPE_DEFAULT:
            default:
                // TYPE_DEFAULT and any mode not listed share the single-picture layout, a
                // DefaultHolder and the normal binder.
                return R.layout.main_listitem_single_picture;
        }
    }
}
