package app.di3;

import network.ApiServiceFactory;

/** What the component's build() returns: fills the ApiServiceFactory's injected fields. */
public interface ApiServiceFactoryInjector {
    void injectMembers(ApiServiceFactory apiServiceFactory);
}
