package com.mz.game.feature.search
