/*
 * Models a card message: a title, content text and icon plus an ordered list of CardContent items,
 * each with an optional name, description, icon and url. Both toJSON and toString start from the
 * base message's output and add these fields on top, writing the items as a "cardContents" array
 * of objects. toString parses super.toString() as JSON text, so the base class must render JSON
 * there. On a JSONException toString logs and returns null, while toJSON prints the trace and
 * returns whatever was filled in.
 */
package cube.service.message.model;

import cube.core.Logger2;
import cube.service.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardMessage extends MessageEntity {

    private String title;

    private String content;

    private String icon;

    /**
     * Starts as an empty list, but setCardContents may replace it with any list, including null.
     * The add methods create a new list when it is null.
     */
    private List<CardContent> cardContents = new ArrayList<CardContent>() ;


    public CardMessage() {
        super(MessageType.Card, 0);

    }

    public CardMessage(long messageId) {
        super(MessageType.Card, messageId);

    }

    /**
     * Wraps the raw ids in a Receiver and Sender and passes 0 as the message id.
     */
    public CardMessage(String title, String content, String icon, String receiverId, String senderId) {
        super(MessageType.Card, new Receiver(receiverId), new Sender(senderId), 0);
        this.title = title;
        this.content = content;
        this.icon = icon;
    }


    public CardMessage(String title, String content, String icon, Receiver receiver, Sender sender, long messageId) {
        super(MessageType.Card, receiver, sender, messageId);
        this.title = title;
        this.content = content;
        this.icon = icon;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }


    /**
     * Returns the first item, or null when the list is null or empty.
     */
    public CardContent getCardContent() {
        return this.cardContents != null && !this.cardContents.isEmpty() ? this.cardContents.get(0) : null ;
    }

    public List<CardContent> getCardContents() {
        return this.cardContents;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through this message,
     * and the other way round.
     */
    public void setCardContents(List<CardContent> cardContents) {
        this.cardContents = cardContents;
    }

    /**
     * Appends rather than replaces: calling it twice leaves two items, and getCardContent still
     * returns the first. A null argument is ignored.
     */
    public void setCardContent(CardContent cardContent) {
        if (null != cardContent) {
            if (null != cardContents) {
                this.cardContents.add(cardContent);
            } else {
                this.cardContents = new ArrayList<CardMessage.CardContent>();
                this.cardContents.add(cardContent);
            }
        }
    }
    
    public void addCardContent(CardContent cardContent) {
        if (null != cardContent) {
            if (null != cardContents) {
                this.cardContents.add(cardContent);
            } else {
                this.cardContents = new ArrayList<CardMessage.CardContent>();
                this.cardContents.add(cardContent);
            }
        }
    }

    /**
     * List.remove matches with equals, which CardContent does not override, so only the same
     * instance is removed. A distinct object with equal fields stays in the list.
     */
    public void removeCardContent(CardContent cardContent) {
        if (null != cardContent && null != this.cardContents) {
            this.cardContents.remove(cardContent);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject messageJSON = super.toJSON();
        JSONArray jsonArray = new JSONArray();
        try {
            // With org.json, putting a null value removes the key, so an unset title, content or
            // icon is left out of the output.
            messageJSON.put("title", this.title);
            messageJSON.put("content", this.content);
            messageJSON.put("icon", this.icon);
            // An empty or null list still yields "cardContents" as an empty array, because the
            // array is put after this check.
            if(this.cardContents != null && this.cardContents.size() > 0){
                for (int i = 0; i<this.cardContents.size() ; i++){
                    JSONObject jsonObject = new JSONObject();
                    // Each null item field is skipped, so an item built with the three-argument
                    // constructor has no "desc" key.
                    if(this.cardContents.get(i).getName() != null){
                        jsonObject.put("name", this.cardContents.get(i).getName());
                    }
                    if(this.cardContents.get(i).getDesc() != null){
                        jsonObject.put("desc", this.cardContents.get(i).getDesc());
                    }
                    if(this.cardContents.get(i).getIcon() != null){
                        jsonObject.put("icon", this.cardContents.get(i).getIcon());
                    }
                    if(this.cardContents.get(i).getUrl() != null){
                        jsonObject.put("url", this.cardContents.get(i).getUrl());
                    }
                    jsonArray.put(jsonObject);
                }
            }
            messageJSON.put("cardContents", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messageJSON;
    }

    @Override
    public String toString() {
        try {
            // Depends on the base class's toString returning JSON text. Any parse or put failure
            // jumps to the catch, and the method returns null.
            JSONObject jsonSource = new JSONObject(super.toString());
            JSONArray jsonArray = new JSONArray();
            jsonSource.put("title", this.title);
            jsonSource.put("content", this.content);
            jsonSource.put("icon", this.icon);
            if(this.cardContents != null && this.cardContents.size() > 0){
                for (int i = 0; i<this.cardContents.size() ; i++){
                    JSONObject jsonObject = new JSONObject();
                    if(this.cardContents.get(i).getName() != null){
                        jsonObject.put("name", this.cardContents.get(i).getName());
                    }
                    if(this.cardContents.get(i).getDesc() != null){
                        jsonObject.put("desc", this.cardContents.get(i).getDesc());
                    }
                    if(this.cardContents.get(i).getIcon() != null){
                        jsonObject.put("icon", this.cardContents.get(i).getIcon());
                    }
                    if(this.cardContents.get(i).getUrl() != null){
                        jsonObject.put("url", this.cardContents.get(i).getUrl());
                    }
                    jsonArray.put(jsonObject);
                }
            }
            jsonSource.put("cardContents", jsonArray);
            return jsonSource.toString();
        } catch (JSONException e) {
            Logger2.log(e);
        }

        return null;
    }


    public static class CardContent {
        private String name;

        private String desc;

        private String icon;

        private String url;

        public CardContent() {
        }

        /**
         * Leaves desc null, so serialization drops the "desc" key for this item.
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
