/*
 * Keeps a single Client, supplied once at construction, in a final field.
 */
package app.client;

import clients.Client;

public class ClientHolder {

    private final Client source;

    public ClientHolder(Client source) {
        this.source = source;
    }
}
