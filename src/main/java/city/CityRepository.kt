package city

/** State of the city list: whether the service is on and whether the list is being loaded. */
class CityRepository private constructor() {
    @Volatile
    var isEnabled = false

    @Volatile
    var isLoading = false

    companion object {
        private val instance = CityRepository()

        @JvmStatic
        fun getInstance(): CityRepository = instance
    }
}
