/*
 * Card message carrying a title, content text, icon and an ordered list of CardContent entries,
 * each with an optional name, description, icon and URL. Constructors pass MessageType.Card and a
 * serial number (0 when none is given) to MessageEntity, and the card list starts empty.
 * toReplySourceJSON, toJSON and toString each take their superclass output and add the same card
 * fields, so a change to the card format must be made in all three.
 */
package cube.service.message;

import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Card message that carry hyper text. The message encapsulates the contents of a link,
 * including title, link page, thumbnail, and link description.
 *
 */
public class CardMessage extends MessageEntity {

    /*** Title. */
    private String title;

    /*** Content. */
    private String content;

    /*** Icon. */
    private String icon;

    /*** cardContents. */
    private List<CardContent> cardContents = new ArrayList<>();

    /**
     * Uses serial number 0L, as does the string-based constructor below.
     */
    public CardMessage() {
        super(MessageType.Card, 0L);
    }

    public CardMessage(long sn) {
        super(MessageType.Card, sn);
    }

    /**
     * Wraps the receiver and sender strings in new Receiver and Sender objects; the card list
     * stays empty.
     */
    public CardMessage(String title, String content, String icon,
                       String receiver, String sender) {
        super(MessageType.Card, new Receiver(receiver), new Sender(sender), 0L);

        this.title = title;
        this.content = content;
        this.icon = icon;
    }

    public CardMessage(String title, String content, String icon,
                       Receiver receiver, Sender sender, long sn) {
        super(MessageType.Card, receiver, sender, sn);

        this.title = title;
        this.content = content;
        this.icon = icon;
    }

    /**
     * Get title of card.
     *
     * @return Returns card's title.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Set title of card.
     *
     * @param title  The title of the card.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get content.
     *
     * @return Returns the content description.
     */
    public String getContent() {
        return this.content;
    }

    /**
     * Set content.
     *
     * @param content The content description.
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Get icon URL.
     *
     * @return Returns the URL of icon.
     */
    public String getIcon() {
        return this.icon;
    }

    /**
     * Set URL of icon.
     *
     * @param icon The URL of icon.
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Returns the first card entry, or null when the list is null or empty; later entries are
     * reachable only through getCardContents.
     */
    public CardContent getCardContent() {
        if (cardContents != null && !cardContents.isEmpty()) {
            return cardContents.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the held list itself, not a copy, so changes the caller makes show up in
     * serialization.
     */
    public List<CardContent> getCardContents() {
        return this.cardContents;
    }

    /**
     * Replaces the list reference; null is allowed, and the add methods then create a fresh list.
     */
    public void setCardContents(List<CardContent> cardContents) {
        this.cardContents = cardContents;
    }

    /**
     * Appends like addCardContent rather than replacing: calling it with A then B leaves [A, B],
     * and getCardContent still returns A.
     */
    public void setCardContent(CardContent cardContent) {
        if (cardContent != null) {
            if (this.cardContents != null) {
                this.cardContents.add(cardContent);
            } else {
                this.cardContents = new ArrayList<>();
                this.cardContents.add(cardContent);
            }
        }
    }

    /**
     * Ignores null; recreates the list if setCardContents(null) left it null, then appends.
     */
    public void addCardContent(CardContent cardContent) {
        if (cardContent != null) {
            if (this.cardContents != null) {
                this.cardContents.add(cardContent);
            } else {
                this.cardContents = new ArrayList<>();
                this.cardContents.add(cardContent);
            }
        }
    }

    /**
     * CardContent does not override equals, so only the same instance is removed, and only its
     * first occurrence.
     */
    public void removeCardContent(CardContent cardContent) {
        if (cardContent != null && this.cardContents != null) {
            this.cardContents.remove(cardContent);
        }
    }

    @Override
    public JSONObject toReplySourceJSON() {
        // Starts from the superclass reply-source JSON and adds the card fields to it.
        JSONObject json = super.toReplySourceJSON();

        try {
            JSONArray cardArray = new JSONArray();

            // With org.json, putting a null value removes the key, so an unset title, content or
            // icon is simply absent.
            json.put("title", title);
            json.put("content", content);
            json.put("icon", icon);
            // Each entry becomes an object holding only its non-null fields; an entry made with
            // the three-argument constructor has no desc key. A null entry throws
            // NullPointerException, which is caught below, and cardContents is then not added.
            if (this.cardContents != null && this.cardContents.size() > 0) {
                for (int i = 0; i < this.cardContents.size(); i++) {
                    JSONObject cardObject = new JSONObject();

                    if (this.cardContents.get(i).getName() != null) {
                        cardObject.put("name", this.cardContents.get(i).getName());
                    }

                    if (this.cardContents.get(i).getDesc() != null) {
                        cardObject.put("desc", this.cardContents.get(i).getDesc());
                    }

                    if (this.cardContents.get(i).getIcon() != null) {
                        cardObject.put("icon", this.cardContents.get(i).getIcon());
                    }

                    if (this.cardContents.get(i).getUrl() != null) {
                        cardObject.put("url", this.cardContents.get(i).getUrl());
                    }

                    cardArray.put(cardObject);
                }
            }
            // Written whenever no exception occurs, as an empty array when there are no entries.
            json.put("cardContents", cardArray);
        } catch (Exception ex) {
            // Any exception is printed and the partly built object is returned.
            ex.printStackTrace();
        }

        return json;
    }

    @Override
    public JSONObject toJSON() {
        // Adds the same card fields as toReplySourceJSON, but layered on the superclass toJSON
        // output.
        JSONObject json = super.toJSON();

        try {
            JSONArray cardArray = new JSONArray();

            json.put("title", title);
            json.put("content", content);
            json.put("icon", icon);
            if (this.cardContents != null && this.cardContents.size() > 0) {
                for (int i = 0; i < this.cardContents.size(); i++) {
                    JSONObject cardObject = new JSONObject();

                    if (this.cardContents.get(i).getName() != null) {
                        cardObject.put("name", this.cardContents.get(i).getName());
                    }

                    if (this.cardContents.get(i).getDesc() != null) {
                        cardObject.put("desc", this.cardContents.get(i).getDesc());
                    }

                    if (this.cardContents.get(i).getIcon() != null) {
                        cardObject.put("icon", this.cardContents.get(i).getIcon());
                    }

                    if (this.cardContents.get(i).getUrl() != null) {
                        cardObject.put("url", this.cardContents.get(i).getUrl());
                    }

                    cardArray.put(cardObject);
                }
            }
            // An empty or null list yields cardContents as [].
            json.put("cardContents", cardArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        try {
            // Parses the superclass string as JSON; if it is not valid JSON, the catch below logs
            // it and the method returns null.
            JSONObject json = new JSONObject(super.toString());
            JSONArray cardArray = new JSONArray();

            json.put("title", title);
            json.put("content", content);
            json.put("icon", icon);
            if (this.cardContents != null && this.cardContents.size() > 0) {
                for (int i = 0; i < this.cardContents.size(); i++) {
                    JSONObject cardObject = new JSONObject();

                    if (this.cardContents.get(i).getName() != null) {
                        cardObject.put("name", this.cardContents.get(i).getName());
                    }

                    if (this.cardContents.get(i).getDesc() != null) {
                        cardObject.put("desc", this.cardContents.get(i).getDesc());
                    }

                    if (this.cardContents.get(i).getIcon() != null) {
                        cardObject.put("icon", this.cardContents.get(i).getIcon());
                    }

                    if (this.cardContents.get(i).getUrl() != null) {
                        cardObject.put("url", this.cardContents.get(i).getUrl());
                    }

                    cardArray.put(cardObject);
                }
            }

            json.put("cardContents", cardArray);

            return json.toString();
        } catch (Exception ex) {
            // Unlike the other two serializers, a failure here yields null rather than a partial
            // result.
            LogUtil.e(ex);
            return null;
        }
    }

    /**
     * Plain value object for one card entry; every field is optional and is serialized only when
     * non-null.
     */
    public static class CardContent {

        /*** Name. */
        private String name;

        /*** Desc. */
        private String desc;

        /*** Icon. */
        private String icon;

        /*** URL. */
        private String url;

        /**
         * Leaves all fields null; such an entry serializes as an empty object.
         */
        public CardContent() {

        }

        /**
         * Leaves desc null, so serialization omits the desc key for this entry.
         */
        public CardContent(String name, String icon, String url) {
            this.name = name;
            this.icon = icon;
            this.url = url;
        }

        public CardContent(String name, String desc, String icon, String url) {
            this.name = name;
            this.desc = desc;
            this.icon = icon;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
