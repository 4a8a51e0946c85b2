package android.accounts;

parcelable Account;
