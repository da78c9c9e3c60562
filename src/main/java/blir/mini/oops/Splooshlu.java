package blir.mini.oops;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.LinkedList;
import java.util.Queue;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Splooshlu extends AdvancedRobot
{
	private static final double DIST = 50;
	private static final double ANGLE = Math.PI/3;

	/**
	 * With DIST at 50 and ANGLE at 60 degrees, this is 50 / 0.5 = 100, the path length when moving
	 * at ANGLE instead of straight sideways.
	 */
	private static final double DIST_P = DIST / Math.cos(ANGLE);

	private final Queue<Double> enemyPowerHistory = new LinkedList<>();

	private int myShots, myHits, lastMyHits;
	private int enemyShots, enemyHits, lastEnemyHits;

	private int dir = 1;
	private boolean atWall, close;
	private double enemyEnergy = 100, avgPower;

	private boolean fireMode, dodgeMode = true;

	private int x, y, shortRadius, longRadius;

	@Override
	public void run()
	{
		setColors(Color.BLACK, Color.GREEN, Color.GREEN, Color.GREEN, null);

		setAdjustRadarForRobotTurn(true);
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);

		while (true)
		{
			// keep scanning
			if (getRadarTurnRemaining() == 0.0)
				setTurnRadarRight(Double.POSITIVE_INFINITY);

			// if close to a wall, adjust position in advance
			atWall = checkwall(50, true);

			// The queued set* calls take effect only once execute is called.
			execute();
		}
	}

	@Override
	public void onScannedRobot(ScannedRobotEvent e)
	{
		close = isClose(e.getDistance());

		// continue tracking enemy with radar
		double absBear = getHeadingRadians() + e.getBearingRadians();
		double radarTurn = Utils.normalRelativeAngle(absBear - getRadarHeadingRadians());
		// The radar overshoots past the enemy by the angle that 36 units subtend at its distance,
		// which keeps the lock on the next sweep. At distance 360 this is atan(0.1), about 0.0997
		// rad.
		radarTurn += (radarTurn < 0 ? -1 : 1) * Math.atan(36 / e.getDistance());
		setTurnRadarRightRadians(radarTurn);

		// check for bullet fire
		double enemyPower = enemyEnergy - e.getEnergy();
		// An energy drop equal, within rounding, to the damage our own far-range bullet deals (half
		// the average power, at least 0.1) is taken as our hit, so it is not counted as enemy fire.
		boolean enemyFired = enemyPower > 0 && enemyPower <= Rules.MAX_BULLET_POWER && !Utils.isNear(enemyPower, Rules.getBulletDamage(Math.max(0.5 * avgPower, Rules.MIN_BULLET_POWER)));
		avgPower = avgPower(enemyPower, enemyFired);

		// calculate necessary information
		double dodgeRate = enemyShots == 0 ? 1.0 : dodgeRate();
		double hitRate = myShots == 0 ? 1.0 : hitRate();
		// For example, an avgPower of 0 gives a bullet speed of 20, so 20 * 50 / 8 = 125.
		double shortestDistance = Rules.getBulletSpeed(avgPower) * DIST / Rules.MAX_VELOCITY;

		// Gun heat is 1 + power / 5 and cools 0.1 per tick, so power 3 gives tf = 16.
		int td = ticksToDodge(e.getDistance() > shortestDistance),
			tf = (int) Math.round((1 + enemyPower / 5) / 0.1),
			tb = (int) Math.round(e.getDistance() / Rules.getBulletSpeed(enemyPower));

		double longestDistance = 2 * Rules.getBulletSpeed(avgPower) * td;

		// Toggle firing and dodging movement
		if (hitRate < 0.1 && myShots > 10)
		{
			out.println("Switching firing modes.");
			fireMode = !fireMode;
			// The counters reset so the new mode is judged only on its own shots.
			myShots = myHits = 0;
		}
		if (dodgeRate < 0.9 && enemyShots > 5)
		{
			out.println("Switching dodge modes.");
			dodgeMode = !dodgeMode;
			enemyShots = enemyHits = 0;
		}

		// change directions when the enemy fires, if we can get out of the way before the bullet arrives
		if (enemyFired)
		{
			enemyShots++;
			out.printf("Enemy Fired! (TD=%d,TF=%d,TB=%d,Dodge=%b,Fire=%b)\n", td, tf, tb, dodgeMode, fireMode);
			// The wider margin of 75 keeps a dodge reversal from driving the robot into a wall.
			if (dodgeMode && !checkwall(75, false) && td < tb)
				changeDir();
		}

		// update enemy energy
		enemyEnergy = e.getEnergy();

		// move perpendicular to the enemy, angling in or out by ANGLE depending on distance
		setTurnRightRadians(Utils.normalRelativeAngle(
				e.getBearingRadians() + Math.PI/2 + dir *
				(e.getDistance() > shortestDistance ? (e.getDistance() < longestDistance ? 0 : -ANGLE) : ANGLE)));

		// fire at full power at close range, otherwise at half the enemy's average power
		double pow = Math.max(e.getDistance() < shortestDistance ? Rules.MAX_BULLET_POWER : 0.5 * avgPower, Rules.MIN_BULLET_POWER);

		// We want to lead the bullet, so we must aim at the position his robot will be in relative to ours in n ticks
		// where n is time it takes for the bullet to go the distance between our robots
		double maxLead = Math.asin(
				e.getVelocity() * Math.sin(Math.PI - absBear + e.getHeadingRadians()) / Rules.getBulletSpeed(
						getEnergy() > pow ? pow : getEnergy()));

		// Execute turn and shoot if possible
		setTurnGunRightRadians(Utils.normalRelativeAngle(absBear - getGunHeadingRadians() - (fireMode ? maxLead : 0)));
		// A shot is counted only when the gun is cool, because setFire does nothing while the gun
		// is hot.
		if (getGunHeat() == 0.0)
			myShots++;
		setFire(pow);

		setAhead(dir * 32);

		absBear = Utils.normalRelativeAngle(absBear);
		shortRadius = (int) shortestDistance;
		longRadius = (int) longestDistance;
		// Heading 0 points north, so x uses sin and y uses cos.
		x = (int) (getX() + Math.sin(absBear) * e.getDistance());
		y = (int) (getY() + Math.cos(absBear) * e.getDistance());
	}

	@Override
	public void onHitWall(HitWallEvent e)
	{
		// change directions if hit wall just in case
		changeDir();
	}

	private boolean isClose(double distance)
	{
		// used to ensure we are not just changing directions every tick
		if (distance < 150)
		{
			// Direction flips only when entering the 150 range, not on every tick spent inside it.
			if (!close)
				changeDir();
			return true;
		}

		return false;
	}

	private boolean checkwall(int margin, boolean changeDir)
	{
		// checks if we are too close to a wall - used to ensure we don't hit walls
		if (getX() < margin ||
			getY() < margin ||
			getBattleFieldWidth() - getX() < margin ||
			getBattleFieldHeight() - getY() < margin)
		{
			// atWall still holds the previous tick's result, so direction flips only on the first
			// tick inside the margin, not on every tick.
			if (!atWall && changeDir)
				changeDir();

			return true;
		}

		return false;
	}

	private void changeDir()
	{
		dir = -dir;
	}

	@Override
	public void onHitByBullet(HitByBulletEvent e)
	{
		enemyHits++;
	}

	@Override
	public void onBulletHit(BulletHitEvent e)
	{
		myHits++;
	}

	private int ticksToDodge(boolean sweet)
	{
		// the time it takes to stop plus the time it takes to hit the correct position
		double untilZero = Math.abs(getVelocity()) / Rules.DECELERATION, untilD = Math.sqrt(2 * (sweet ? DIST : DIST_P));
		return (int) Math.round(untilZero + untilD);
	}

	private double avgPower(double pow, boolean fired)
	{
		// calculate the average bullet power of the last 10 bullets
		if (fired)
		{
			if (enemyPowerHistory.size() == 10)
				enemyPowerHistory.poll();
			enemyPowerHistory.offer(pow);
		}

		double sum = 0;

		for (double shot : enemyPowerHistory)
			sum += shot;

		// This always divides by 10, not by the number of stored shots, so the average is scaled
		// down until ten shots are recorded. For example, three shots of 3.0 give 0.9.
		return sum / 10;
	}

	private double hitRate()
	{
		// do actual calculation
		double hitRate = myHits / (double) myShots;

		// remember hits at 10 shots; at 20 shots drop the first 10 so the rate covers recent shots

		if (myShots == 10)
			lastMyHits = myHits;
		// The rate is returned before trimming, so the caller still sees the full 20-shot value
		// this time.
		if (myShots == 20)
		{
			myShots = 10;
			myHits -= lastMyHits;
		}

		return hitRate;
	}

	private double dodgeRate()
	{
		// do actual calculation
		double dodgeRate = enemyHits / (double) enemyShots;

		// remember hits at 10 enemy shots; at 20 enemy shots drop the first 10 so the rate covers recent shots
		if (enemyShots == 10)
			lastEnemyHits = enemyHits;
		if (enemyShots == 20)
		{
			enemyShots = 10;
			enemyHits -= lastEnemyHits;
		}

		return 1.0 - dodgeRate;
	}

	@Override
	public void onPaint(Graphics2D g)
	{
		g.setColor(Color.RED);
		g.drawOval(x - shortRadius, y - shortRadius, 2 * shortRadius, 2 * shortRadius);
		g.drawOval(x - longRadius, y - longRadius, 2 * longRadius, 2 * longRadius);
	}
}
