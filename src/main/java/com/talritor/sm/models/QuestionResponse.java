package com.talritor.sm.models;

import java.util.List;

/**
 * A member's question with its answers. product may be missing.
 */
public class QuestionResponse {
    public String purchase_name;
    public String question;
    public ProductResponse product;
    public List<AnswerResponse> answers;

    /**
     * image is the URL of the product picture.
     */
    public static class ProductResponse {
        public String name;
        public String image;
    }

    public static class AnswerResponse {
        public String text;
    }
}
