// State of the shop API stand-in (see ShopApiServer), read from its data file by Moshi. Field
// names are the file's keys. Only users, sessions and the settings change while it runs.
package apistub;

import java.util.ArrayList;
import java.util.List;

final class ShopData {
    List<Warehouse> warehouses = new ArrayList<>();
    List<Purchase> purchases = new ArrayList<>();
    List<User> users = new ArrayList<>();

    /** hours holds "HH:mm-HH:mm" for each of the seven days, or "" for a closed day. */
    static final class Warehouse {
        long id;
        String address;
        String addressComment;
        List<String> hours = new ArrayList<>();
        String scheduleComment;
    }

    /** A purchase of the shop; comission is a whole percent added to each ordered line. */
    static final class Purchase {
        long id;
        String title;
        String category;
        String opened;
        String stop;
        String org;
        int comission;
        String description;
        String discussion_link;
    }

    static final class User {
        String id;
        String password;
        String account_number;
        boolean impersonated;
        double balance;
        long warehouse_id;
        List<Offer> offers = new ArrayList<>();
        List<Stock> stock = new ArrayList<>();
        List<Question> questions = new ArrayList<>();
        List<Support> support = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        /** Events about purchases, listed as type 101. */
        List<Message> purchases = new ArrayList<>();
        List<Subscription> subscriptions = new ArrayList<>();
        Settings settings = new Settings();
        transient String deviceToken;
        transient String lastCode;
        transient String impersonationHeader;
    }

    /** An offer is open until it is accepted (accept_date set) or withdrawn. */
    static final class Offer {
        long id;
        long purchase_id;
        String date;
        String accept_date;
        boolean withdrawn;
        List<Item> items = new ArrayList<>();
    }

    /** One ordered line; price is per unit. date is set for goods in stock. */
    static final class Item {
        String title;
        int quant;
        double price;
        String date;
        List<Parameter> parameters = new ArrayList<>();
    }

    static final class Parameter {
        String name;
        String code;
    }

    /** The user's goods from one purchase that wait at the user's warehouse. */
    static final class Stock {
        long purchase_id;
        List<Item> items = new ArrayList<>();
    }

    /** product.image is a file name served under /images/. */
    static final class Question {
        long id;
        long purchase_id;
        String question;
        Product product;
        List<String> answers = new ArrayList<>();
    }

    static final class Product {
        String name;
        String image;
    }

    static final class Support {
        long id;
        List<Post> posts = new ArrayList<>();
    }

    static final class Post {
        String username;
        String title;
        String text;
    }

    /** num is the id of the linked offer, purchase, question, support thread or warehouse. */
    static final class Message {
        long id;
        int type;
        String received;
        Long num;
        String text;
    }

    static final class Subscription {
        int id;
        String name;
        int status;
    }

    /** Sending times are seconds since midnight. */
    static final class Settings {
        int start_sending;
        int end_sending;
        int vibration;
        String sound;
    }
}
