package net.pelratra.android.townshop_ja.model;

/**
 * Has no fields or methods and does not implement JsonModel.
 */
public class EmptyRecord {
}
