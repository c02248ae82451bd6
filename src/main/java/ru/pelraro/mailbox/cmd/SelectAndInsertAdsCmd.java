/*
 * Command group that reads banner content for one ad location from the database, applies the
 * statistic rule to pick advertising URLs, and queues a command that inserts them. The constructor
 * queues the select. Every finished command passes through onExecuteCommand, which adds the insert
 * only after a successful select that found content.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Collection;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.database.InsertAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.SelectStatisticRule;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SelectAndInsertAdsStatCmd", logLevel = Level.D)
public class SelectAndInsertAdsCmd extends CommandGroup{

    private final SelectStatisticRule<AdvertisingUrl, BannersContent> statisticRule;
    private final Context context;

    public SelectAndInsertAdsCmd(Context context, Advertising.Location location, SelectStatisticRule<AdvertisingUrl, BannersContent> statisticRule) {
        this.context = context;
        this.statisticRule = statisticRule;
        addCommand(new SelectBannersContent(context, new SelectBannersContent.Params(location)));
    }

    @Override
    @CheckForNull
    @Nullable
    protected  <V> V onExecuteCommand(Command<?, V> command)
    {
        V result = super.onExecuteCommand(command);
        // Any other command, a non-OK status or a null item adds nothing, so the group ends after
        // the select.
        if(command instanceof SelectAdsContentCommand && DbStatusHelper.statusOK(result)){
            final BannersContent bannersContent = ((AsyncDbHandler.CommonResponse<BannersContent, ?>) result).getItem();
            if(bannersContent != null) {
                // Whatever collection the rule returns is passed to the insert as is, including an
                // empty one.
                Collection<AdvertisingUrl> adUrls = statisticRule.apply(bannersContent);
                addCommand(new InsertAdvertisingUrlCommand(context, adUrls));
            }
        }
        return result;
    }
}
