package com.belnerel.bk.page.main;

import com.belnerel.bk.bean.db.TradeItemData;
import com.belnerel.bk.db.dao.CommodityDao;
import com.belnerel.bk.db.dao.CommodityUnitDao;
import com.belnerel.bk.db.dao.ImageDao;
import com.belnerel.bk.db.dao.InventoryRecordDao;
import com.belnerel.bk.db.dao.TradeDao;
import com.belnerel.bk.db.dao.TraderDao;

import io.reactivex.functions.Function;

/**
 * Binds one book's DAOs and key so each TradeItemData in a stream can be handed to
 * BookFragment.fillTradeItemDetails. Any element that is not a TradeItemData fails the cast in apply
 * with a ClassCastException.
 */
public final class BookItemMapper implements Function<Object, Object> {
    public final ImageDao imageDao;

    public final TradeDao tradeDao;

    public final String bookKey;

    public final InventoryRecordDao inventoryRecordDao;

    public final TraderDao traderDao;

    public final CommodityDao commodityDao;

    public final CommodityUnitDao commodityUnitDao;

    public BookItemMapper(ImageDao imageDao, TradeDao tradeDao, String bookKey, InventoryRecordDao inventoryRecordDao, TraderDao traderDao, CommodityDao commodityDao, CommodityUnitDao commodityUnitDao) {
        this.imageDao = imageDao;
        this.tradeDao = tradeDao;
        this.bookKey = bookKey;
        this.inventoryRecordDao = inventoryRecordDao;
        this.traderDao = traderDao;
        this.commodityDao = commodityDao;
        this.commodityUnitDao = commodityUnitDao;
    }

    @Override
    public final Object apply(Object obj) {
        // Every element reuses the same DAO instances and bookKey captured at construction.
        return BookFragment.Companion.fillTradeItemDetails(imageDao, tradeDao, bookKey, inventoryRecordDao, traderDao, commodityDao, commodityUnitDao, (TradeItemData) obj);
    }
}
