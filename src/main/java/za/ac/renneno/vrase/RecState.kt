package za.ac.renneno.vrase

/** Where a recording is in its life, as published on [RecordingBus.state]. */
enum class RecState { Idle, Starting, Recording, Finishing }
