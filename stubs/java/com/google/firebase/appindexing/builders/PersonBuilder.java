// Stand-in for Firebase App Indexing's person builder.
package com.google.firebase.appindexing.builders;

public final class PersonBuilder extends IndexableBuilder<PersonBuilder> {
    PersonBuilder() {
        super("Person");
    }
}
