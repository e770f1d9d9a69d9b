/*
 * Renders a carousel message as a horizontal RecyclerView of cards, one per entry in the message's
 * carousel "elements" JSON array. The renderer finds the array once, caches it on the message, and
 * gives it to a new CarouselMessageAdapter on each render. The adapter scans every element up
 * front for the longest title and subtitle, the tallest scaled image and a suggested-response
 * count, so all cards can share one line count and similar heights. Position 0 is a blank spacer,
 * and a scroll listener fades the user avatar as the carousel scrolls. Tapping a card with a valid
 * target URL opens a browser, and tapping a suggested response goes to the listener given to the
 * constructor.
 */
package com.yahoo.presto.viewholders.renderer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.yahoo.presto.R;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.data.SuggestedResponse;
import com.yahoo.presto.utils.DisplayUtils;
import com.yahoo.presto.utils.GlideRoundedCornerTransform;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.viewholders.CarouselMessageViewHolder;
import com.yahoo.presto.viewholders.PrestoMessageViewHolder;
import com.yahoo.presto.viewholders.SuggestedResponseSelectedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the suggested-response listener that every adapter it creates receives, and the horizontal
 * scroll offset that drives the avatar fade.
 */
public class CarouselPrestoMessageRenderer extends PrestoMessageRendererBase {
    private final SuggestedResponseSelectedListener suggestedResponseSelectedListener;
    /**
     * Sum of the signed dx values reported since the last carousel render. It lives on the
     * renderer, not on the holder, so one value is shared by whatever carousels this renderer has
     * rendered; render resets it to 0 each time.
     */
    private int horizontalPosition = 0;

    public CarouselPrestoMessageRenderer(SuggestedResponseSelectedListener suggestedResponseSelectedListener) {
        this.suggestedResponseSelectedListener = suggestedResponseSelectedListener;
    }

    @Override
    public void render(Context context, final PrestoMessage message, PrestoConversation prestoConversation, PrestoMessageViewHolder viewHolder) {
        super.render(context, message, prestoConversation, viewHolder);
        final CarouselMessageViewHolder carouselHolder = (CarouselMessageViewHolder) viewHolder;
        JSONArray carouselElements = null;
        // The parsed array is cached on the message under "parsed:carousel", so binding the same
        // message again skips walking the JSON.
        Object carouselValue = message.getDataContext("parsed:carousel");
        if (carouselValue instanceof JSONArray) {
            carouselElements = (JSONArray) carouselValue;
        }
        else {
            try {
                // Path is presto_data.carousel.elements; a missing key or a wrong type throws
                // JSONException, and RuntimeException is caught too, so any failure leaves
                // carouselElements null and nothing below runs.
                carouselElements = message.getParsedMessage().getJSONObject("presto_data").getJSONObject("carousel").getJSONArray("elements");
                // Stored only after a successful parse, so a message without carousel data is
                // parsed again on every render.
                message.setDataContext("parsed:carousel", carouselElements);
            }
            catch (JSONException | RuntimeException e) {
                // no carousel data: nothing to render
            }
        }

        if (carouselElements != null) {
            RecyclerView rv = carouselHolder.carouselView;
            // A fresh horizontal, non-reversed layout manager is set on each render, so a recycled
            // RecyclerView starts again from its first item.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            rv.setLayoutManager(layoutManager);

            // The holder may be recycled from a carousel whose avatar had already faded, so the
            // avatar is made fully opaque before the scroll offset is reset to match.
            carouselHolder.userIconView.setAlpha(1.0f);

            horizontalPosition = 0;
            // fade the avatar out over the first 100px of horizontal scroll
            Object previousScrollListener = rv.getTag(R.id.image);
            // The listener from the previous render is kept under tag R.id.image on the
            // RecyclerView. Removing it first stops a recycled view from gathering one more
            // listener, each adding dx to the shared offset, on every rebind.
            if (previousScrollListener instanceof RecyclerView.OnScrollListener) {
                rv.removeOnScrollListener((RecyclerView.OnScrollListener) previousScrollListener);
            }
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    updateHorizontalPosition(dx);
                    // Alpha falls linearly with the offset: at 0 it is 1, at 40 it is 1 - 40/100 =
                    // 0.6, and at 100 or more it is 0.
                    float curPosition = (float) getHorizontalPosition();
                    if (curPosition == 0.0f) {
                        carouselHolder.userIconView.setAlpha(1.0f);
                    }
                    else if (curPosition > 0.0f && curPosition < 100.0f) {
                        carouselHolder.userIconView.setAlpha(1 - curPosition / 100.0f);
                    }
                    else if (curPosition >= 100.0f) {
                        carouselHolder.userIconView.setAlpha(0.0f);
                    }
                    else {
                        // Only a negative offset reaches here, meaning the carousel was scrolled
                        // left past where this offset started, and the avatar stays fully opaque.
                        carouselHolder.userIconView.setAlpha(1.0f);
                    }
                }
            };
            rv.addOnScrollListener(scrollListener);
            // Saved so the next render of this view can detach it.
            rv.setTag(R.id.image, scrollListener);


            // A new adapter per render means the line counts and heights it caches are worked out
            // again for each message's elements.
            CarouselMessageAdapter adapter = new CarouselMessageAdapter(context, message, carouselElements, suggestedResponseSelectedListener);
            rv.setAdapter(adapter);

            // The decoration is added once per holder; adding it on every rebind would stack the
            // 8dp spacing again each time.
            if (carouselHolder.itemDecoration == null) {
                carouselHolder.itemDecoration = new SpacesItemDecoration(DisplayUtils.toPixels(context, 8));
                rv.addItemDecoration(carouselHolder.itemDecoration);
            }
        }
    }

    /**
     * Called with the signed dx of each scroll event, so scrolling right adds and scrolling left
     * subtracts.
     */
    private void updateHorizontalPosition(int dx) {
        horizontalPosition += dx;
    }

    private int getHorizontalPosition() {
        return horizontalPosition;
    }


    /**
     * Uses the 160 dpi baseline: on a 320 dpi screen, 244dp gives 244 * 320 / 160 = 488 px. The
     * result keeps its fraction; callers cast it to int.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float)metrics.densityDpi / 160);
        return px;
    }

    /**
     * The platform conversion includes the user's font scale; the cast truncates, so 12.9 px
     * becomes 12.
     */
    public static int convertSpToPixels(float sp, Context context) {
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        return pixels;
    }

    /**
     * Puts the given pixel gap above, right of and below every card, and left of the first one
     * only.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.top = space;
            outRect.right = space;
            outRect.bottom = space;

            // Add left margin only for the first item to avoid double space between items
            if(parent.getChildLayoutPosition(view) == 0) {
                outRect.left = space;
            } else {
                outRect.left = 0;
            }
        }
    }

    /**
     * Turns the elements array into cards. The first position is a spacer and element i shows at
     * position i + 1. The constructor's scan and the lazily computed line counts are shared by all
     * cards of this adapter.
     */
    static class CarouselMessageAdapter extends RecyclerView.Adapter<CarouselMessageBaseViewHolder> {
        final Context context;
        final PrestoMessage message;
        final JSONArray elements;
        final SuggestedResponseSelectedListener listener;
        final LayoutInflater inflater;
        /**
         * The longest title and subtitle found by the constructor; the line counts for every card
         * are measured from these, not from each card's own text.
         */
        private String longestTitle;
        private String longestSubtitle;

        /**
         * Length in chars of longestSubtitle; 0 means no element had a subtitle, and binding then
         * skips the subtitle line count.
         */
        private int maxSubtitleLength = 0;
        /**
         * -1 means the line count has not been measured yet; calculateLineHeight fills it in on
         * the first bind and then keeps it.
         */
        private int subtitleLineCount = -1;
        private int maxTitleLength = 0;
        private int titleLineCount = -1;
        /**
         * Tallest image height in px once every sized element is scaled to 244dp wide; -1 when no
         * element gives a positive width and height.
         */
        private int maxImageHeight = -1;
        /**
         * Set from each element whose suggested_responses array is non-empty, so a later such
         * element replaces an earlier value; -1 when none has one. configureSuggestions pads
         * shorter lists up to this count.
         */
        private int maxSuggestedResponseCount = -1;

        /**
         * The scan must finish before any bind, because bindText and bindImage read longestTitle,
         * longestSubtitle, maxImageHeight and maxSuggestedResponseCount. Entries that are not JSON
         * objects are skipped.
         */
        public CarouselMessageAdapter(Context context, PrestoMessage message, JSONArray elements, SuggestedResponseSelectedListener listener) {
            this.context = context;
            this.message = message;
            this.elements = elements;
            this.listener = listener;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // calculate maxTitleLength or maxSubtitleLength
            for (int i = 0; i < elements.length(); i++) {
                if (elements.optJSONObject(i) != null) {
                    String subtitle = elements.optJSONObject(i).optString("subtitle", "");
                    String title = elements.optJSONObject(i).optString("title", "");
                    // Text cards carry their title in "text", so both fields compete for
                    // longestTitle; on equal length the field read first keeps its place, since
                    // the comparisons are strict.
                    String titleTextCards = elements.optJSONObject(i).optString("text", "");

                    if (title.length() > maxTitleLength) {
                        maxTitleLength = title.length();
                        longestTitle = title;
                    }

                    if (titleTextCards.length() > maxTitleLength) {
                        maxTitleLength = titleTextCards.length();
                        longestTitle = titleTextCards;
                    }

                    if (subtitle.length() > maxSubtitleLength) {
                        maxSubtitleLength = subtitle.length();
                        longestSubtitle = subtitle;
                    }

                    // Example: a 1000x500 image on a 320 dpi screen has desiredWidth 488 px and
                    // height floor(500 * 488 / 1000) = 244 px. Doing the product in double avoids
                    // int overflow and rounding before the divide.
                    int parsedWidth = elements.optJSONObject(i).optInt("width", -1);
                    int parsedHeight = elements.optJSONObject(i).optInt("height", -1);
                    if (parsedHeight > 0 && parsedWidth > 0) {
                        int desiredWidth = (int)convertDpToPixel(244, context);
                        int origWidth = parsedWidth;
                        int origHight = parsedHeight;
                        int finalHeight = (int) Math.floor((double) origHight * desiredWidth / origWidth);
                        if (finalHeight > maxImageHeight) {
                            maxImageHeight = finalHeight;
                        }
                    }

                    JSONArray suggestedResponse = elements.optJSONObject(i).optJSONArray("suggested_responses");

                    if (suggestedResponse != null) {
                        if (suggestedResponse.length() > 0) {
                            maxSuggestedResponseCount = suggestedResponse.length();
                        }
                    }

                }
            }
        }

        /**
         * Wraps text into lines narrower than maxWidthPx, as a TextView with this paint would.
         * Words go on the current line until it would reach the width; a word too wide on its own
         * is first cut into character runs. calculateLineHeight uses only the number of lines
         * returned.
         */
        public List<String> splitWordsIntoStringsThatFit(String source, float maxWidthPx
                , Paint paint) {
            ArrayList<String> result = new ArrayList<>();
            ArrayList<String> currentLine = new ArrayList<>();
            // Splitting on each single whitespace char means runs of spaces give empty chunks,
            // which are joined back with single spaces and barely change the measured width.
            String[] sources = source.split("\\s");
            for (String chunk:sources) {
                // A word exactly as wide as maxWidthPx goes to the character splitter, matching
                // the >= test that processFitChunk uses to break a line.
                if (paint.measureText(chunk) < maxWidthPx) {
                    processFitChunk(maxWidthPx, paint, result, currentLine, chunk);
                }
                else {
                    List<String> splitChunk = splitIntoStringsThatFit(chunk, maxWidthPx, paint);
                    for (String chunkChunk:splitChunk) {
                        processFitChunk(maxWidthPx, paint, result, currentLine, chunkChunk);
                    }
                }
            }
            // The last line is never flushed by processFitChunk, so it is added here. An empty
            // source still gives one empty line, so the count is never 0.
            if (!currentLine.isEmpty()) {
                result.add(TextUtils.join(" ", currentLine));
            }
            return result;
        }

        /**
         * Cuts a string into the longest prefixes whose width stays under maxWidthPx. Example with
         * 10px per char and width 25: "abcdef" gives "ab" (at "abc" 30 >= 25), then "cd", then
         * "ef", added when i reaches the end.
         */
        private List<String> splitIntoStringsThatFit(String source, float maxWidthPx, Paint paint) {
            List<String> list;
            // An empty string, or one that already fits, comes back as a single-element list.
            if (TextUtils.isEmpty(source) || paint.measureText(source) <= maxWidthPx) {
                list = Arrays.asList(source);
            }
            else {

                list = new ArrayList<>();
                int start = 0;
                for (int i=1; i <= source.length(); i++) {
                    String substr = source.substring(start, i);
                    if (paint.measureText(substr) >= maxWidthPx) {
                        // The run up to i - 1 is the last one below the width; the next run starts
                        // with the char that pushed it over.
                        String fits = source.substring(start, i - 1);
                        list.add(fits);
                        start = i - 1;
                    }
                    // The tail after the last cut is added once i reaches the end of the string.
                    if (i == source.length()) {
                        String fits = source.substring(start, i);
                        list.add(fits);
                    }
                }
            }

            return list;
        }

        /**
         * Adds chunk to the line being built and, if the joined line reaches maxWidth, moves the
         * chunk to a new line and stores the earlier words as a finished line in result. A chunk
         * narrower than maxWidth always fits a line by itself, so each call leaves currentLine
         * non-empty.
         */
        private void processFitChunk(float maxWidth, Paint paint, ArrayList<String> result, ArrayList<String> currentLine, String chunk) {
            currentLine.add(chunk);
            String currentLineStr = TextUtils.join(" ", currentLine);
            if (paint.measureText(currentLineStr) >= maxWidth) {
                currentLine.remove(currentLine.size()-1);
                result.add(TextUtils.join(" ", currentLine));
                currentLine.clear();
                currentLine.add(chunk);
            }
        }

        @Override
        public CarouselMessageBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CarouselMessageBaseViewHolder holder;
            switch (viewType) {
                case 2:
                    holder = image(parent);
                    break;
                case 0:
                    holder = blank(parent);
                    break;
                case 1:
                    holder = text(parent);
                    break;
                // Gif cards use the same image layout and holder; only the Glide call in bindImage
                // differs.
                case 3:
                    holder = image(parent);
                    break;
                // Unknown element types get the error layout with a base holder, which
                // onBindViewHolder leaves as inflated.
                case -1:
                {
                    View view = inflater.inflate(R.layout.carousel_error, parent, false);
                    holder = new CarouselMessageBaseViewHolder(view);
                    break;
                }
                // getItemViewType here returns only 0 to 3 or -1, so this fallback view is built
                // only for any other type value.
                default:
                {
                    TextView tv = new TextView(context);
                    tv.setTag("unknown_holder");
                    tv.setText("Error! Please try again");
                    tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    holder = new CarouselMessageBaseViewHolder(tv);
                    break;
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(CarouselMessageBaseViewHolder holder, int position) {
            if (position == 0) {
                // blank
                return;
            }

            // position - 1 undoes the spacer offset added in getItemCount.
            JSONObject item = elements.optJSONObject(position - 1);
            String itemType = item.optString("type", null);
            if ("text".equals(itemType)) {
                bindText(holder, position, item);
            }
            else if ("image".equals(itemType)) {
                bindImage(holder, position, item, false);
            }
            else if ("link".equals(itemType)) {
                bindText(holder, position, item);
            }
            else if ("gif".equals(itemType)) {
                bindImage(holder, position, item, true);
            }
            else {
                // The holder here comes from the error layout, so nothing is bound.
                Log.e("PrestoCMR", "onBindViewHolder: we have the wrong item type, ignoring for now " + itemType);
            }
        }

        /**
         * Returns lineCountCur unchanged unless it is -1; otherwise measures how many lines
         * longestString needs at fontSize sp in a textViewSize dp wide view using the view's
         * typeface, capped at maxLimit. Callers store the result back into their field, so the
         * measuring happens once per adapter.
         */
        private int calculateLineHeight(int lineCountCur, TextView textView, int fontSize, int textViewSize, int maxLimit, String longestString) {

            int lineCount = lineCountCur;

            if (lineCount == -1) {

                Paint paint = new Paint();
                // The font size comes in sp and the width in dp; both are converted to px so
                // measureText and the wrap width use the same unit.
                paint.setTextSize(convertSpToPixels(fontSize, textView.getContext()));
                paint.setTypeface(textView.getTypeface());
                float textViewWidthPx = convertDpToPixel(textViewSize, textView.getContext());
                List<String> strings = splitWordsIntoStringsThatFit(longestString, textViewWidthPx, paint);
                lineCount = strings.size();
                if (lineCount > maxLimit) {
                    lineCount = maxLimit;
                }

            }

            return lineCount;
        }

        /**
         * Binds a text or link card: title from "text", subtitle, an optional browser link on the
         * title, and the suggested responses. The title and subtitle get the shared line counts so
         * every card in the carousel has the same text height.
         */
        void bindText(CarouselMessageBaseViewHolder holder, int position, JSONObject item) {
            CarouselMessageTextViewHolder textHolder = (CarouselMessageTextViewHolder) holder;

            // The title is measured with 16sp text in a 210dp width and capped at 2 lines; the
            // subtitle uses 12sp, 210dp and a cap of 10.
            if (maxTitleLength > 0) {
                titleLineCount = calculateLineHeight(titleLineCount, textHolder.titleView, 16, 210, 2, longestTitle);
            }

            if (maxSubtitleLength > 0) {
                subtitleLineCount = calculateLineHeight(subtitleLineCount, textHolder.subtitleView, 12, 210, 10, longestSubtitle);
            }


            String text = item.optString("text", "");
            String subtitle = item.optString("subtitle", "");
            textHolder.titleView.setText(text);
            // Setting lines, min and max to one count pads short titles and clips long ones, so
            // all cards line up.
            textHolder.titleView.setLines(titleLineCount);
            textHolder.titleView.setMinLines(titleLineCount);
            textHolder.titleView.setMaxLines(titleLineCount);

            // A card with an empty title stays VISIBLE as a blank block whenever some other card
            // has a title, keeping heights equal; it is hidden only if no element has one.
            if (text.length() == 0 && maxTitleLength <= 0) {
                textHolder.titleView.setVisibility(View.GONE);
            } else {
                textHolder.titleView.setVisibility(View.VISIBLE);
            }


            textHolder.subtitleView.setText(subtitle);

            // Line counts are only set when the subtitle is shown; if no element has a subtitle,
            // subtitleLineCount stays -1 and is never used here.
            if (subtitle.isEmpty() && maxSubtitleLength <= 0) {
                textHolder.subtitleView.setVisibility(View.GONE);
            } else {
                textHolder.subtitleView.setLines(subtitleLineCount);
                textHolder.subtitleView.setMinLines(subtitleLineCount);
                textHolder.subtitleView.setMaxLines(subtitleLineCount);
                textHolder.subtitleView.setVisibility(View.VISIBLE);
            }

            final String targetURL = item.optString("target_url", null);
            // A link is attached only when target_url is present, non-empty and matches the
            // platform web URL pattern.
            if (targetURL != null && !targetURL.isEmpty() && Patterns.WEB_URL.matcher(targetURL).matches()) {
                textHolder.titleView.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(targetURL));
                            v.getContext().startActivity(browserIntent);
                        }
                        catch (ActivityNotFoundException e) {
                            // no web browser available
                        }
                    }
                });
            }
            else {
                // Holders are recycled, so a listener from a card bound earlier must be cleared
                // when this card has no valid link.
                textHolder.titleView.setOnClickListener(null);
            }

            ViewGroup suggestionsContainer = textHolder.suggestionsContainer;

            // Parsed suggestions are cached on the message per adapter position, so scrolling back
            // to a card reuses the same list objects instead of parsing again.
            List<SuggestedResponse> suggestedResponses = (List<SuggestedResponse>)message.getDataContext("presto:carousel:sr:" + position);
            if (suggestedResponses == null) {
                JSONArray suggestions = item.optJSONArray("suggested_responses");
                suggestedResponses = SuggestedResponse.parse(suggestions);

                message.setDataContext("presto:carousel:sr:" + position, suggestedResponses);
            }

            bindSuggestions(suggestionsContainer, suggestedResponses, position);

        }

        /**
         * Binds an image or gif card: image size and loading, optional click-through on the
         * content container, title, subtitle and suggested responses. The suggestions are looked
         * up first because their count decides the image container height and the corner shape.
         */
        void bindImage(CarouselMessageBaseViewHolder holder, int position, JSONObject item, boolean isGif) {
            CarouselMessageImageViewHolder imageHolder = (CarouselMessageImageViewHolder) holder;

            String imageURL = item.optString("asset_url", null);
            final String targetURL = item.optString("target_url", null);
            String subtitle = item.optString("subtitle", "");
            String title = item.optString("title", "");

            if (maxTitleLength > 0) {
                titleLineCount = calculateLineHeight(titleLineCount, imageHolder.titleView, 16, 210, 2, longestTitle);
            }

            if (maxSubtitleLength > 0) {
                subtitleLineCount = calculateLineHeight(subtitleLineCount, imageHolder.subtitleView, 12, 210, 10, longestSubtitle);
            }

            // Suggested Responses
            List<SuggestedResponse> suggestedResponses = (List<SuggestedResponse>)message.getDataContext("presto:carousel:sr:" + position);
            // Same per-position cache as bindText; bindSuggestions and the size checks below read
            // this list, so it must be set before them.
            if (suggestedResponses == null) {
                JSONArray suggestions = item.optJSONArray("suggested_responses");
                suggestedResponses = SuggestedResponse.parse(suggestions);

                message.setDataContext("presto:carousel:sr:" + position, suggestedResponses);
            }

            // The image is loaded only when asset_url matches the web URL pattern; otherwise the
            // view keeps whatever it showed before.
            if (imageURL != null && Patterns.WEB_URL.matcher(imageURL).matches()) {

                // Set Image Height & Width
                int parsedWidth = item.optInt("width", -1);
                int parsedHeight = item.optInt("height", -1);

                if (parsedHeight > 0 && parsedWidth > 0) {

                    int desiredWidth = (int) convertDpToPixel(244, imageHolder.imageView.getContext());
                    int origWidth = parsedWidth;
                    int origHight = parsedHeight;
                    int finalWidth = desiredWidth;
                    // Same scaling as the constructor: height grows in proportion to a 244dp
                    // width, e.g. 1000x500 gives 244 px at 320 dpi.
                    int finalHeight = (int) Math.floor((double) origHight * desiredWidth / origWidth);

                    imageHolder.imageView.setMinimumHeight(finalHeight);
                    imageHolder.imageView.setMinimumWidth(finalWidth);

                    // When there is text or suggestions under the image, the image area is held at
                    // the tallest image height of all elements so the text starts at the same
                    // place on each card.
                    if (!title.isEmpty() || !subtitle.isEmpty() || suggestedResponses.size() > 0) {
                        imageHolder.imageContainer.setMinimumHeight(maxImageHeight);
                    }

                }

                // Gifs are cached as the downloaded source and drawn without the rounded-corner
                // transform.
                if (isGif) {
                    Glide
                            .with(context)
                            .load(Uri.parse(imageURL))
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(imageHolder.imageView);
                }
                else {
                    GlideRoundedCornerTransform.CornerType cornerType;

                    // An image with nothing under it rounds all four corners; otherwise only the
                    // top corners are rounded, so the image joins the text below.
                    if (title.isEmpty() && subtitle.isEmpty() && suggestedResponses.size() <= 0) {
                        cornerType = GlideRoundedCornerTransform.CornerType.ALL;
                    }
                    else {
                        cornerType = GlideRoundedCornerTransform.CornerType.TOP;
                    }

                    // Static images cache the transformed result and use a 14dp corner radius
                    // converted to px.
                    Glide
                            .with(context)
                            .load(Uri.parse(imageURL))
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .bitmapTransform(new GlideRoundedCornerTransform(imageHolder.imageView.getContext(), (int)convertDpToPixel(14, imageHolder.imageView.getContext()), 0, cornerType))
                            .into(imageHolder.imageView);


                }
            }

            // Tracks whether a click listener was set, so both views can be cleared otherwise,
            // since recycled holders keep old listeners.
            boolean handleClick = false;
            if (targetURL != null && Patterns.WEB_URL.matcher(targetURL).matches()) {
                handleClick = true;
                imageHolder.contentContainer.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(targetURL));
                            v.getContext().startActivity(browserIntent);
                        }
                        catch (ActivityNotFoundException e) {
                            // no web browser available
                        }
                    }
                });
            }
            // The target URL, or null, is stored under tag R.id.image on the image view for each
            // bind.
            imageHolder.imageView.setTag(R.id.image, targetURL);
            if (!handleClick) {
                imageHolder.imageView.setOnClickListener(null);
                imageHolder.contentContainer.setOnClickListener(null);
            }

            // Unlike bindText, the shared line counts are applied to title and subtitle before
            // visibility is decided.
            imageHolder.titleView.setText(title);
            imageHolder.titleView.setLines(titleLineCount);
            imageHolder.titleView.setMinLines(titleLineCount);
            imageHolder.titleView.setMaxLines(titleLineCount);

            // As in bindText, an empty title stays visible as padding when any element has a
            // title.
            if (title.length() == 0 && maxTitleLength <= 0) {
                imageHolder.titleView.setVisibility(View.GONE);
            }
            else {
                imageHolder.titleView.setVisibility(View.VISIBLE);
            }

            imageHolder.subtitleView.setText(subtitle);
            imageHolder.subtitleView.setLines(subtitleLineCount);
            imageHolder.subtitleView.setMinLines(subtitleLineCount);
            imageHolder.subtitleView.setMaxLines(subtitleLineCount);

            if (subtitle.length() == 0 && maxSubtitleLength <= 0) {
                imageHolder.subtitleView.setVisibility(View.GONE);
            }
            else {
                imageHolder.subtitleView.setVisibility(View.VISIBLE);
            }


            ViewGroup suggestionsContainer = imageHolder.suggestionsContainer;
            bindSuggestions(suggestionsContainer, suggestedResponses, position);
        }

        /**
         * Hides the container for an empty list; otherwise clears rows left from an earlier bind
         * before adding new ones. A null container, as on holders without R.id.suggestions, is
         * skipped.
         */
        private void bindSuggestions(ViewGroup suggestionsContainer, List<SuggestedResponse> suggestedResponses, int position) {
            if (suggestionsContainer != null) {
                // size() is read directly, so the list passed in must not be null.
                if (suggestedResponses.size() == 0) {
                    suggestionsContainer.setVisibility(View.GONE);
                } else {
                    suggestionsContainer.removeAllViews();

                    configureSuggestions(suggestionsContainer, suggestedResponses);

                    suggestionsContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return 1 + elements.length(); // + 1 to account for the invisible 0th element that allows the avatar to scroll
        }

        @Override
        public int getItemViewType(int position) {
            int result;
            if (position == 0) {
                result = 0;
            }
            else {
                // The same position - 1 offset as onBindViewHolder.
                String itemType = elements.optJSONObject(position - 1).optString("type", null);
                if ("text".equals(itemType)) {
                    result = 1;
                } else if ("image".equals(itemType)) {
                    result = 2;
                } else if ("link".equals(itemType)) {
                    result = 1;
                } else if ("gif".equals(itemType)) {
                    result = 3;
                } else {
                    result = -1;
                }
            }
            return result;
        }

        /**
         * Adds a 1px light gray divider, then one row per suggestion with 1px dividers between
         * them, then pads with blank rows up to maxSuggestedResponseCount. Example: 1 suggestion
         * and a count of 3 gives divider, row, divider, blank, divider, blank with the bottom
         * background.
         */
        void configureSuggestions(ViewGroup suggestionsView, List<SuggestedResponse> suggestions) {
            int length = suggestions.size();
            Log.w("PrestoCMR", "[configureSuggestions] length: " + length);

            if (length > 0) {
                View divider = new View(suggestionsView.getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                divider.setLayoutParams(lp);
                divider.setBackgroundColor(Color.LTGRAY);
                suggestionsView.addView(divider);

                for (int i = 0; i < length; i++) {
                    View v = inflater.inflate(R.layout.carousel_sr_text, suggestionsView, false);
                    TextView textView = (TextView) v.findViewById(R.id.text);

                    SuggestedResponse suggestion = suggestions.get(i);
                    String text = suggestion.text;
                    textView.setText(text);
                    // The row's SuggestedResponse is kept as a tag, and the click handler reads it
                    // from the clicked view.
                    textView.setTag(R.id.text, suggestion);
                    suggestionsView.addView(v);

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The handler gets the whole message along with the chosen response.
                            listener.onSuggestedResponseSelected(message, (SuggestedResponse) v.getTag(R.id.text));
                        }
                    });

                    // Dividers go only between rows, not after the last one.
                    if (i < length - 1) {
                        View innerDivider = new View(suggestionsView.getContext());
                        LinearLayout.LayoutParams lpinner = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        innerDivider.setLayoutParams(lpinner);
                        innerDivider.setBackgroundColor(Color.LTGRAY);
                        suggestionsView.addView(innerDivider);
                    }
                }
            }

            // Adding blank response if not available
            if (length < maxSuggestedResponseCount) {
                View divider = new View(suggestionsView.getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                divider.setLayoutParams(lp);
                divider.setBackgroundColor(Color.LTGRAY);
                suggestionsView.addView(divider);

                // Number of blank rows needed so this card has as many rows as
                // maxSuggestedResponseCount.
                int delta = maxSuggestedResponseCount - length;

                for (int i = 0; i < delta; i++) {
                    View v = inflater.inflate(R.layout.carousel_sr_empty_text, suggestionsView, false);
                    TextView textView = (TextView) v.findViewById(R.id.text);

                    // A single space keeps the blank row as tall as a text row.
                    textView.setText(" ");

                    // Only the last blank row gets the bottom drawable; the others get a flat
                    // light gray fill.
                    if (i == delta - 1) {
                        textView.setBackground(suggestionsView.getResources().getDrawable(R.drawable.carousel_suggested_response_bottom));
                    }
                    else {
                        textView.setBackgroundColor(suggestionsView.getResources().getColor(R.color.light_light_light_gray));
                    }

                    suggestionsView.addView(v);

                    // Blank rows are also separated by dividers, in the same gray as their fill.
                    if (i < delta - 1) {
                        View innerDivider = new View(suggestionsView.getContext());
                        LinearLayout.LayoutParams lpinner = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        innerDivider.setLayoutParams(lpinner);
                        innerDivider.setBackgroundColor(suggestionsView.getResources().getColor(R.color.light_light_light_gray));
                        suggestionsView.addView(innerDivider);
                    }
                }
            }
        }

        /**
         * Inflates the text card layout without attaching it, as RecyclerView requires.
         */
        CarouselMessageBaseViewHolder text(ViewGroup parent) {
            View view = inflater.inflate(R.layout.carousel_text, parent, false);
            return new CarouselMessageTextViewHolder(view);
        }

        CarouselMessageBaseViewHolder blank(ViewGroup parent) {
            // create a fixed-width spacer
            View view = new View(this.context);
            // The spacer is 51dp wide; the avatar sits over it until the cards scroll past.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(DisplayUtils.toPixels(context, 51), ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            return new CarouselMessageBaseViewHolder(view);
        }

        /**
         * Used for both image and gif types.
         */
        CarouselMessageImageViewHolder image(ViewGroup parent) {
            View view = inflater.inflate(R.layout.carousel_image, parent, false);
            return new CarouselMessageImageViewHolder(view);
        }
    }

    /**
     * Base holder for every card type; suggestionsContainer is null when the view has no
     * R.id.suggestions child, as with the plain spacer view.
     */
    static class CarouselMessageBaseViewHolder extends RecyclerView.ViewHolder {
        public final ViewGroup suggestionsContainer;

        public CarouselMessageBaseViewHolder(View itemView) {
            super(itemView);

            suggestionsContainer = (ViewGroup)itemView.findViewById(R.id.suggestions);
        }
    }

    static class CarouselMessageTextViewHolder extends CarouselMessageBaseViewHolder {
        public final TextView titleView;
        public TextView subtitleView;

        public CarouselMessageTextViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
        }
    }

    /**
     * Holder for image and gif cards; the image, title, subtitle and image container are all
     * looked up inside content_container, which is the view that takes link clicks.
     */
    static class CarouselMessageImageViewHolder extends CarouselMessageBaseViewHolder {
        public final ViewGroup contentContainer;
        public final ImageView imageView;
        public final TextView titleView;
        public final TextView subtitleView;
        public final FrameLayout imageContainer;

        public CarouselMessageImageViewHolder(View itemView) {
            super(itemView);

            contentContainer = (ViewGroup)itemView.findViewById(R.id.content_container);
            imageView = (ImageView)contentContainer.findViewById(R.id.image);
            titleView = (TextView) contentContainer.findViewById(R.id.title);
            subtitleView = (TextView) contentContainer.findViewById(R.id.subtitle);
            imageContainer = (FrameLayout) contentContainer.findViewById(R.id.imageContainer);
        }
    }
}
